/*
 * Checks the ShftSdk facade against ShftBackendStub over Android's HTTP stack: install, user data,
 * properties, Facebook lookups, leaderboards, advertisements and error answers. Before each test,
 * the SDK, API and data singletons are cleared and the SDK is pointed at a freshly started
 * backend, so no session or advertisement carries over. Every SDK answer is a JSON string passed
 * to a callback. await idles the host until it arrives and parses it. Answers given synchronously,
 * such as for calls before install or with malformed JSON, are read straight from the reference.
 */
package com.pelribex.sdk;

import static com.pelribex.stubs.AndroidHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.stubs.AndroidHost;
import com.pelribex.stubs.ShftBackendStub;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShftSdkTest {
  private ShftBackendStub backend;

  /** Clears the singletons that an earlier test in this sandbox left behind. */
  public static void resetSingletons() throws Exception {
    // Each class must keep a static field named exactly mInstance. Otherwise getDeclaredField
    // throws and every test fails in setup.
    for (Class<?> type : new Class<?>[] {ShftSdk.class, ShftApi.class, ShftData.class}) {
      Field instance = type.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  /**
   * Fails with "no callback" when idleUntil gives up. The answer must be a JSON object string, or
   * the JSONObject constructor throws.
   */
  static JSONObject await(AtomicReference<String> result) throws Exception {
    assertTrue("no callback", idleUntil(() -> result.get() != null));
    return new JSONObject(result.get());
  }

  @Before
  public void setUp() throws Exception {
    // Clearing first means setApiUrl below configures the fresh ShftSdk, not one that is about to
    // be dropped.
    resetSingletons();
    AndroidHost.useAndroidHttp();
    backend = ShftBackendStub.start();
    ShftSdk.setApiUrl(backend.getApiUrl(), null);
  }

  @After
  public void tearDown() {
    backend.stop();
  }

  /**
   * Uses the application as context. The nested features config is what the first test later finds
   * in the stored device record.
   */
  private JSONObject install(String userId) throws Exception {
    AtomicReference<String> result = new AtomicReference<>();
    ShftSdk.install(RuntimeEnvironment.getApplication(), "demo-game", "demo-api-key", userId,
        "{\"version\":\"1.2\",\"features\":{\"ads\":true}}", result::set);
    return await(result);
  }

  @Test
  public void installKeepsTheUserTokenAndAdvertisementsAndPostsDeviceAndConfig() throws Exception {
    JSONObject answer = install("player-1");

    assertEquals("player-1", ShftSdk.getUserId());
    assertEquals(answer.getString("accessToken"), ShftSdk.getAccessToken());
    // The backend answers install with two advertisements, which are kept in ShftData.
    assertEquals(2, ShftData.getInstance().advertisements.length());
    AtomicReference<String> user = new AtomicReference<>();
    ShftSdk.getUserData(user::set);
    // The stored user holds the device facts under "device", with the given config nested under
    // "sdk".
    JSONObject device = await(user).getJSONObject("device");
    assertEquals("android", device.getString("platform"));
    assertTrue(device.getJSONObject("sdk").getJSONObject("features").getBoolean("ads"));
  }

  @Test
  public void setApiUrlSendsLaterCallsToTheNewBaseAndAFailedCallAnswersTheError() throws Exception {
    // Installs with a null user id. Assertions then compare with ShftSdk.getUserId() rather than a
    // fixed name.
    install(null);
    // Uses the same server with a different path, so requests reach it but match no route.
    String elsewhere = backend.getApiUrl().replace("/api/v1", "/elsewhere");
    AtomicReference<String> echo = new AtomicReference<>();
    ShftSdk.setApiUrl(elsewhere, echo::set);
    // setApiUrl answers synchronously with the URL it now uses.
    assertEquals(elsewhere, echo.get());

    AtomicReference<String> result = new AtomicReference<>();
    ShftSdk.getUserData(result::set);
    JSONObject error = await(result);
    assertTrue(error.getString("error").startsWith(elsewhere + "/users/"));
    // The error answer carries the request URL and the exception class. HttpURLConnection reports
    // a missing route as FileNotFoundException.
    assertEquals("java.io.FileNotFoundException", error.getString("type"));
  }

  @Test
  public void userDataIsSentAsTheGivenNestedJsonAndReadBack() throws Exception {
    install(null);
    AtomicReference<String> set = new AtomicReference<>();
    ShftSdk.setUserData("{\"profile\":{\"name\":\"Ann\"},\"items\":[1,2]}", set::set);
    assertEquals("Ann", await(set).getJSONObject("profile").getString("name"));

    AtomicReference<String> got = new AtomicReference<>();
    ShftSdk.getUserData(got::set);
    JSONObject user = await(got);
    assertEquals("[1,2]", user.getJSONArray("items").toString());
    assertEquals(ShftSdk.getUserId(), user.getString("userId"));
  }

  @Test
  public void propertiesAreSentWrappedAndReadBack() throws Exception {
    install(null);
    AtomicReference<String> set = new AtomicReference<>();
    // The server keeps this JSON under "properties", so the answer nests it there.
    ShftSdk.setUserDataProperties("{\"level\":3,\"inventory\":{\"gems\":5}}", set::set);
    assertEquals(3, await(set).getJSONObject("properties").getInt("level"));

    AtomicReference<String> got = new AtomicReference<>();
    ShftSdk.getUserDataProperties(got::set);
    assertEquals(5, await(got).getJSONObject("properties").getJSONObject("inventory").getInt("gems"));
  }

  @Test
  public void facebookUsersPropertiesAnswerTheNamedPropertiesOfThoseUsers() throws Exception {
    install("friend");
    AtomicReference<String> data = new AtomicReference<>();
    ShftSdk.setUserData("{\"facebookId\":\"fb-7\"}", data::set);
    await(data);
    AtomicReference<String> properties = new AtomicReference<>();
    // "secret" is stored but not asked for below, so it must not come back.
    ShftSdk.setUserDataProperties("{\"level\":9,\"secret\":1}", properties::set);
    await(properties);

    // Reinstalling as "me" switches the session, so the lookup is made by a user other than the
    // one owning fb-7.
    install("me");
    AtomicReference<String> result = new AtomicReference<>();
    ShftSdk.getFacebookUsersProperties("fb-7,fb-8", "level", result::set);
    JSONArray users = await(result).getJSONArray("users");
    // fb-8 belongs to no user, so only friend is answered.
    assertEquals(1, users.length());
    assertEquals("friend", users.getJSONObject(0).getString("userId"));
    assertEquals("{\"level\":9}", users.getJSONObject(0).getJSONObject("properties").toString());
  }

  @Test
  public void leaderboardOrdersScoresAndAppliesOffsetAndLimit() throws Exception {
    // Scores run 10, 30, 20 for ann, bob and cid, because the ternary turns 10 into 30 and 30 into
    // 20.
    int score = 10;
    for (String player : new String[] {"ann", "bob", "cid"}) {
      install(player);
      AtomicReference<String> put = new AtomicReference<>();
      ShftSdk.setLeaderboardScore(score, "weekly", put::set);
      assertEquals(score, await(put).getInt("value"));
      score = score == 10 ? 30 : 20;
    }

    AtomicReference<String> result = new AtomicReference<>();
    // Highest first, the order is bob 30, cid 20, ann 10. Offset 1 with limit 1 skips bob and
    // keeps only cid, while total still counts all three.
    ShftSdk.getLeaderboard("weekly", 1, 1, result::set);
    JSONObject leaderboard = await(result);
    assertEquals(3, leaderboard.getInt("total"));
    JSONArray entries = leaderboard.getJSONArray("entries");
    assertEquals(1, entries.length());
    assertEquals("cid", entries.getJSONObject(0).getString("userId"));
  }

  @Test
  public void crossPromoAdvertisementsAreStoredInShftData() throws Exception {
    install(null);
    // Emptied so that the refetch below is what fills it again.
    ShftData.getInstance().advertisements = new JSONArray();

    ShftApi.getInstance().getCrossPromoAdvertisements();

    // The fetch is asynchronous, so the host is idled until both advertisements are back.
    assertTrue(idleUntil(() -> ShftData.getInstance().advertisements.length() == 2));
    // The current index is still 0, so the first advertisement is the current one.
    assertEquals("com.example.blue", ShftData.getInstance().getCurrentAdvertisement().getString("packageName"));
  }

  @Test
  public void callsBeforeInstallAnswerUnauthenticated() throws Exception {
    AtomicReference<String> result = new AtomicReference<>();
    // No await: before install, the answer arrives synchronously and no request is made.
    ShftSdk.getUserData(result::set);
    JSONObject error = new JSONObject(result.get());
    assertEquals("Unauthenticated", error.getString("error"));
    assertEquals("userId is null", error.getString("reason"));
  }

  @Test
  public void malformedJsonMakesNoRequestAndAnswersTheError() throws Exception {
    install(null);
    AtomicReference<String> result = new AtomicReference<>();
    // The JSON is cut off, so the SDK answers with the error synchronously.
    ShftSdk.setUserData("{\"profile\":", result::set);
    assertEquals("Invalid JSON", new JSONObject(result.get()).getString("error"));
    AtomicReference<String> user = new AtomicReference<>();
    ShftSdk.getUserData(user::set);
    // The stored user has no profile, which shows the malformed call sent nothing.
    assertFalse(await(user).has("profile"));
  }
}
