/*
 * Drives the SDK end to end in one Robolectric run and prints each answer so the output can be
 * read line by line. Every asynchronous facade call goes through call, which gives the SDK a
 * setter for an AtomicReference and idles the host until that reference is filled. The order of
 * the steps matters. setApiUrl must come before install. The second install switches the session
 * to player-1, so the user data, properties and 900 score that follow belong to player-1, while
 * the 1200 score stays with player-2. The screen is then opened twice, and two notifications are
 * scheduled; one is cancelled and the other fired and tapped.
 */
package com.pelribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelribex.sdk.ShftSdk;
import com.pelribex.stubs.AndroidHost;
import com.pelribex.stubs.ShftBackendStub;
import com.pelribex.ui.ShftActivity;
import com.pelribex.unity.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part, under Robolectric as the Android host, against the stand-in backend:
 * calls the facade as a game would, opens the advertisement screen and schedules notifications.
 * Not a test: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ShftExample {

  /**
   * Starts one asynchronous SDK call. Implementations pass result::set as the SDK callback, so the
   * answer lands in result.
   */
  interface Call {
    void start(AtomicReference<String> result);
  }

  /**
   * Idles the host until the callback has stored a non-null answer, then prints it as "label ->
   * answer". A callback that passed null would never meet the wait condition.
   */
  private static String call(String label, Call call) throws InterruptedException {
    AtomicReference<String> result = new AtomicReference<>();
    call.start(result);
    AndroidHost.idleUntil(() -> result.get() != null);
    System.out.println(label + " -> " + result.get());
    return result.get();
  }

  /**
   * Runs parallel to PLACE_NAMES: index i of each array names the same RelativeLayout rule, so
   * both arrays must keep the same length and order.
   */
  private static final int[] PLACES = {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM,
      RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_HORIZONTAL,
      RelativeLayout.CENTER_VERTICAL};
  private static final String[] PLACE_NAMES = {"top", "bottom", "left", "right", "center-horizontal", "center-vertical"};

  /** What a player sees of one view of the screen: its text or image size, and where it is placed. */
  private static String describe(Activity screen, int id) {
    // The id must name a Button or an ImageView; any other visible view fails the ImageView cast
    // below.
    View view = screen.findViewById(id);
    // INVISIBLE and GONE both report as hidden.
    if (view.getVisibility() != View.VISIBLE) {
      return "hidden";
    }
    StringBuilder shows = new StringBuilder();
    // ImageButton is an ImageView, not a Button, so image buttons fall through to the image
    // branch.
    if (view instanceof Button) {
      shows.append("text '").append(((Button) view).getText()).append("'");
    } else if (((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
      shows.append("image ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
    } else {
      shows.append("no image yet");
    }
    // getRules is indexed by rule verb, and a nonzero entry means that rule is set on the view.
    int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    for (int i = 0; i < PLACES.length; i++) {
      if (rules[PLACES[i]] != 0) {
        // The first matched rule is prefixed with " at " and later ones with a space, so
        // ALIGN_PARENT_TOP plus CENTER_HORIZONTAL gives "... at top center-horizontal".
        shows.append(shows.indexOf(" at ") < 0 ? " at " : " ").append(PLACE_NAMES[i]);
      }
    }
    return shows.toString();
  }

  @Test
  public void run() throws Exception {
    ShftBackendStub backend = ShftBackendStub.start();
    AndroidHost.useAndroidHttp();
    // setup() carries the activity through create, start and resume, so game can start activities
    // and schedule alarms as a running game would.
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    // Points the SDK at the local backend before install, so every later request goes there.
    call("setApiUrl", r -> ShftSdk.setApiUrl(backend.getApiUrl(), r::set));
    call("install (player-2)", r -> ShftSdk.install(game, "demo-game", "demo-api-key", "player-2",
        "{\"version\":\"1.0\"}", r::set));
    call("setLeaderboardScore 1200", r -> ShftSdk.setLeaderboardScore(1200, "weekly", r::set));
    // Installing again replaces the session, so calls from here on act for player-1. This config
    // also turns on the ads feature.
    call("install (player-1)", r -> ShftSdk.install(game, "demo-game", "demo-api-key", "player-1",
        "{\"version\":\"1.0\",\"features\":{\"ads\":true}}", r::set));
    // These are plain getters, not callbacks; they read what the last install stored, which is
    // player-1's session.
    System.out.println("getUserId -> " + ShftSdk.getUserId() + ", getAccessToken -> " + ShftSdk.getAccessToken());
    call("setUserData", r -> ShftSdk.setUserData(
        "{\"facebookId\":\"fb-1\",\"profile\":{\"name\":\"Ann\",\"age\":31},\"badges\":[\"gold\",\"speed\"]}", r::set));
    call("getUserData", r -> ShftSdk.getUserData(r::set));
    call("setUserDataProperties", r -> ShftSdk.setUserDataProperties("{\"level\":7,\"coins\":350}", r::set));
    call("getUserDataProperties", r -> ShftSdk.getUserDataProperties(r::set));
    // The ids are a comma-separated list, and only the named property is asked for. fb-1 was set
    // for player-1 just above; no user in this run took fb-9.
    call("getFacebookUsersProperties", r -> ShftSdk.getFacebookUsersProperties("fb-1,fb-9", "level", r::set));
    call("setLeaderboardScore 900", r -> ShftSdk.setLeaderboardScore(900, "weekly", r::set));
    // Offset 0 with limit 10 covers both weekly scores. They come highest first, so player-2's
    // 1200 comes before player-1's 900.
    call("getLeaderboard", r -> ShftSdk.getLeaderboard("weekly", 0, 10, r::set));

    // The game opens the cross-promotion screen with an Intent.
    game.startActivity(new Intent(game, ShftActivity.class));
    // Robolectric records the Intent instead of launching it, so the screen is built by hand from
    // the recorded Intent.
    Intent opened = shadowOf(game).getNextStartedActivity();
    Activity screen = Robolectric.buildActivity(ShftActivity.class, opened).setup().get();
    // The advertisement image arrives from another thread, so the host is idled until the
    // ImageView holds a drawable before any view is read.
    AndroidHost.idleUntil(() -> ((ImageView) screen.findViewById(R.id.imageView)).getDrawable() != null);
    System.out.println("screen image: " + describe(screen, R.id.imageView));
    System.out.println("screen spinner: " + (screen.findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    System.out.println("screen install button: " + describe(screen, R.id.installButtonDefault));
    System.out.println("screen install image button: " + describe(screen, R.id.installButtonImage));
    System.out.println("screen close button: " + describe(screen, R.id.closeButtonDefault));
    System.out.println("screen close image button: " + describe(screen, R.id.closeButtonImage));
    // Tapping the install image opens the store page of the advertised package, which is recorded
    // as the next started activity.
    screen.findViewById(R.id.installButtonImage).performClick();
    System.out.println("install click opens -> " + shadowOf(screen).getNextStartedActivity().getDataString());
    // Closing finishes the screen and moves ShftData on to the next advertisement.
    screen.findViewById(R.id.closeButtonDefault).performClick();
    System.out.println("close click -> screen finishing: " + screen.isFinishing());
    // This second opening, built from the same Intent, shows the following advertisement. Its
    // close button is an image that must download before it can be described.
    Activity next = Robolectric.buildActivity(ShftActivity.class, opened).setup().get();
    AndroidHost.idleUntil(() -> ((ImageView) next.findViewById(R.id.closeButtonImage)).getDrawable() != null);
    System.out.println("next opening: install button " + describe(next, R.id.installButtonDefault)
        + "; close image button " + describe(next, R.id.closeButtonImage));

    // Local push notifications.
    call("scheduleLocalPushNotification 1", r -> ShftSdk.scheduleLocalPushNotification(game, 1, 3600,
        "Lives are full", "Come back and play!", "Lives are full", "com.unity3d.player.UnityPlayerActivity", r::set));
    // Id 2 is due in 60 seconds and is the alarm left after id 1 is cancelled.
    call("scheduleLocalPushNotification 2", r -> ShftSdk.scheduleLocalPushNotification(game, 2, 60,
        "Daily bonus", "Your bonus is waiting", "Daily bonus", "com.unity3d.player.UnityPlayerActivity", r::set));
    AtomicReference<Boolean> cancelled = new AtomicReference<>();
    // The flag is read without idling, so this relies on the answer arriving before the call
    // returns. True is expected here, since id 1 is still scheduled.
    ShftSdk.cancelLocalPushNotification(game, 1, cancelled::set);
    System.out.println("cancelLocalPushNotification 1 -> " + cancelled.get());
    // The first cancel also cancelled the PendingIntent, so the lookup finds none and false is
    // expected.
    ShftSdk.cancelLocalPushNotification(game, 1, cancelled::set);
    System.out.println("cancelLocalPushNotification 1 again -> " + cancelled.get());
    AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
    System.out.println("alarms left: " + shadowOf(alarmManager).getScheduledAlarms().size());
    // Sending the alarm's PendingIntent broadcasts to ShftNotificationReceiver as if the alarm had
    // fired.
    shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
    // The broadcast is delivered on the main looper, which must be idled for onReceive to post the
    // notification.
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
      System.out.println("notification shown: title '" + notification.extras.getString(Notification.EXTRA_TITLE)
          + "', text '" + notification.extras.getString(Notification.EXTRA_TEXT) + "', ticker '" + notification.tickerText + "'");
      // Sending the content intent is what a tap does. It starts the activity named by the
      // unityClass passed when scheduling.
      notification.contentIntent.send();
      // The start is read from the application's shadow, not from game's.
      System.out.println("tapping it opens -> " + shadowOf(game.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
    backend.stop();
  }
}
