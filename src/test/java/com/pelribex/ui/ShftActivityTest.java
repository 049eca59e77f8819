/*
 * Checks the cross-promotion screen built by ShftActivity against what ShftData holds: which views
 * show for an advertisement, where buttons sit, what install opens and how a video starts. Tests
 * that need real advertisements install against ShftBackendStub, which stores two in ShftData. The
 * others set ShftData.advertisements directly, or leave it empty, before opening the screen.
 * ShftData keeps its index across openings, so the singletons are cleared before each test.
 * Otherwise a close in one test would change which advertisement the next test sees.
 */
package com.pelribex.ui;

import static com.pelribex.stubs.AndroidHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.ShftSdk;
import com.pelribex.sdk.ShftSdkTest;
import com.pelribex.stubs.AndroidHost;
import com.pelribex.stubs.ShftBackendStub;
import com.pelribex.unity.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ShftActivityTest {
  private ShftBackendStub backend;

  @Before
  public void setUp() throws Exception {
    // Clears ShftSdk, ShftApi and ShftData first, removing any advertisements and current index
    // left by another test.
    ShftSdkTest.resetSingletons();
    AndroidHost.useAndroidHttp();
    // The API URL is not set here; only tests that call install need the backend.
    backend = ShftBackendStub.start();
  }

  @After
  public void tearDown() {
    backend.stop();
  }

  /** Installs against the stand-in, so ShftData holds its two advertisements. */
  private void install() throws Exception {
    ShftSdk.setApiUrl(backend.getApiUrl(), null);
    AtomicReference<String> result = new AtomicReference<>();
    // Installs with a null user id and an empty config object; only the advertisements it stores
    // matter for these tests.
    ShftSdk.install(RuntimeEnvironment.getApplication(), "demo-game", "demo-api-key", null, "{}", result::set);
    assertTrue(idleUntil(() -> result.get() != null));
  }

  private static Activity open() {
    // Opened without an Intent and carried through create, start and resume, so the fragment's
    // views exist when this returns.
    return Robolectric.buildActivity(ShftActivity.class).setup().get();
  }

  private static RelativeLayout.LayoutParams params(Activity activity, int id) {
    return (RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
  }

  @Test
  public void opensAndShowsTheCurrentAdvertisementWithItsButtons() throws Exception {
    install();
    Activity activity = open();

    ImageView image = activity.findViewById(R.id.imageView);
    ImageButton install = activity.findViewById(R.id.installButtonImage);
    // Both images are fetched on other threads, so the host is idled until each view holds a
    // drawable.
    assertTrue(idleUntil(() -> image.getDrawable() != null && install.getDrawable() != null));
    assertEquals(View.GONE, activity.findViewById(R.id.loadingSpinner).getVisibility());
    // For the first advertisement, the image install button replaces the text one, while the close
    // button stays the text one.
    assertEquals(View.VISIBLE, install.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.installButtonDefault).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButtonDefault).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.closeButtonImage).getVisibility());
  }

  @Test
  public void installOpensTheStorePageOfTheAdvertisedPackage() throws Exception {
    install();
    Activity activity = open();

    activity.findViewById(R.id.installButtonImage).performClick();

    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Install builds a market URI from the advertisement's package name.
    assertEquals("market://details?id=com.example.blue", store.getDataString());
  }

  @Test
  public void installFallsBackToTheWebStoreWhenNoStoreAppTakesIt() throws Exception {
    install();
    Activity activity = open();
    // With activity checking on, starting an Intent that nothing resolves throws. Only the web URL
    // gets a handler, so the market Intent fails and the web store page is expected instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    String web = "https://play.google.com/store/apps/details?id=com.example.blue";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

    // Tapping the advertisement image acts like install.
    activity.findViewById(R.id.imageView).performClick();

    assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void closeFinishesAndTheNextOpeningShowsTheNextAdvertisement() throws Exception {
    install();
    Activity first = open();

    first.findViewById(R.id.closeButtonDefault).performClick();

    // Close finishes the activity. The next opening shows the second advertisement, because the
    // current index has moved on.
    assertTrue(first.isFinishing());
    Activity second = open();
    // The second advertisement swaps the button kinds: an image close button and the text install
    // button.
    assertEquals(View.VISIBLE, second.findViewById(R.id.closeButtonImage).getVisibility());
    assertEquals(View.VISIBLE, second.findViewById(R.id.installButtonDefault).getVisibility());
    second.findViewById(R.id.installButtonDefault).performClick();
    assertEquals("market://details?id=com.example.purple", shadowOf(second).getNextStartedActivity().getDataString());
  }

  @Test
  public void buttonsArePlacedAsTheLayoutSays() throws Exception {
    // Advertisements are set directly, without a backend call, so ShftData holds only this one.
    ShftData.getInstance().advertisements = new JSONArray("[{\"layout\":{"
        + "\"closeButton\":{\"position\":\"bottom-left\",\"assetUrl\":\"\",\"width\":1,\"height\":1},"
        + "\"installButton\":{\"position\":\"top-center\",\"assetUrl\":\"\",\"width\":1,\"height\":1}}}]");
    Activity activity = open();

    RelativeLayout.LayoutParams close = params(activity, R.id.closeButtonDefault);
    // "bottom-left" sets both bottom and left alignment, with a margin of 25 on each of those
    // edges.
    assertEquals(RelativeLayout.TRUE, close.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    assertEquals(RelativeLayout.TRUE, close.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
    assertEquals(25, close.leftMargin);
    assertEquals(25, close.bottomMargin);
    RelativeLayout.LayoutParams install = params(activity, R.id.installButtonDefault);
    // "top-center" maps to top alignment plus horizontal centering; only the top edge gets the 25
    // margin.
    assertEquals(RelativeLayout.TRUE, install.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    assertEquals(RelativeLayout.TRUE, install.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
    assertEquals(25, install.topMargin);
  }

  @Test
  public void withoutALayoutTheTextButtonsTakeTheDefaultPlaces() {
    // ShftData is empty here, so getCurrentAdvertisement answers an empty object and the screen
    // falls back to its defaults.
    Activity activity = open();

    RelativeLayout.LayoutParams close = params(activity, R.id.closeButtonDefault);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButtonDefault).getVisibility());
    // By default, close sits top-right, 25 in from the right edge.
    assertEquals(RelativeLayout.TRUE, close.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    assertEquals(RelativeLayout.TRUE, close.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    assertEquals(25, close.rightMargin);
    RelativeLayout.LayoutParams install = params(activity, R.id.installButtonDefault);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.installButtonDefault).getVisibility());
    // Install is centered vertically, with no top or bottom margin.
    assertEquals(RelativeLayout.TRUE, install.getRules()[RelativeLayout.CENTER_VERTICAL]);
    assertEquals(0, install.topMargin + install.bottomMargin);
  }

  @Test
  public void aVideoAssetPlaysOnceItIsPrepared() throws Exception {
    // A video asset's URL joins baseUrl and bucketUrl with a slash, giving the ".../video/ad.mp4"
    // checked below.
    ShftData.getInstance().advertisements = new JSONArray(
        "[{\"assets\":[{\"type\":\"video\",\"baseUrl\":\"http://127.0.0.1:9/video\",\"bucketUrl\":\"ad.mp4\"}]}]");
    Activity activity = open();

    VideoView video = activity.findViewById(R.id.videoView);
    ShadowVideoView player = shadowOf(video);
    assertEquals(View.VISIBLE, video.getVisibility());
    assertEquals("http://127.0.0.1:9/video/ad.mp4", player.getVideoURIString());
    // The spinner stays visible until the player is prepared.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingSpinner).getVisibility());

    assertNotNull(player.getOnPreparedListener());
    // Calls the prepared listener by hand, as the player would once the video is ready. The
    // spinner must then hide and playback start.
    player.getOnPreparedListener().onPrepared(null);
    assertEquals(View.GONE, activity.findViewById(R.id.loadingSpinner).getVisibility());
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
  }
}
