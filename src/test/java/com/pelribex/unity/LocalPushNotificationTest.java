/*
 * Checks, under Robolectric, that ShftSdk turns a local push notification into an AlarmManager
 * alarm and echoes it as JSON, that firing the alarm posts the notification and tapping it opens
 * the given activity class, and that cancelling removes only the matching alarm. Tests read alarms
 * through the shadow AlarmManager set up before each test.
 */
package com.pelribex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.pelribex.sdk.ShftSdk;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
  private static final String GAME = "com.example.game.GameActivity";
  private Activity activity;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
  }

  private String schedule(int id, long delayInSeconds) {
    AtomicReference<String> result = new AtomicReference<>();
    // The value is read right after the call, so the helper relies on the callback having run by
    // then; otherwise it returns null.
    ShftSdk.scheduleLocalPushNotification(activity, id, delayInSeconds, "Lives full", "Come back", "Ticker", GAME, result::set);
    return result.get();
  }

  @Test
  public void schedulingSetsAnAlarmAtTheDelayAndEchoesTheNotification() throws Exception {
    long before = System.currentTimeMillis();
    JSONObject echo = new JSONObject(schedule(3, 60));

    // A 60 s delay is 60_000 ms, so subtracting it from the trigger time gives when scheduling
    // happened, which must fall between the two clock readings.
    long scheduledAt = alarms.getNextScheduledAlarm().triggerAtTime - 60_000;
    assertTrue(before <= scheduledAt && scheduledAt <= System.currentTimeMillis());
    assertEquals(3, echo.getInt("notificationId"));
    assertEquals(60, echo.getLong("delayInSeconds"));
    assertEquals("Lives full", echo.getString("title"));
    assertFalse(echo.has("unityClass"));
  }

  @Test
  public void theAlarmShowsTheNotificationAndItsTapOpensTheGame() throws Exception {
    // With a delay of 0 the alarm is already due, and the test fires its PendingIntent directly.
    schedule(4, 0);

    alarms.getNextScheduledAlarm().operation.send();
    // The main looper is paused, so the work the alarm's intent posted runs only on idle().
    // Without this step, notification 4 would not be posted yet.
    shadowOf(Looper.getMainLooper()).idle();

    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(4);
    assertEquals("Lives full", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Ticker", notification.tickerText.toString());
    notification.contentIntent.send();
    assertEquals(GAME, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void cancelRemovesAScheduledIdAndAnswersFalseForOneThatIsNot() {
    schedule(5, 60);
    schedule(6, 120);
    AtomicReference<Boolean> first = new AtomicReference<>();
    AtomicReference<Boolean> again = new AtomicReference<>();

    ShftSdk.cancelLocalPushNotification(activity, 5, first::set);
    // The second cancel of id 5 is expected to answer false because the first one already removed
    // it.
    ShftSdk.cancelLocalPushNotification(activity, 5, again::set);

    assertTrue(first.get());
    assertFalse(again.get());
    assertEquals(1, alarms.getScheduledAlarms().size());
    // The remaining alarm is expected to carry notification id 6 as its PendingIntent request
    // code.
    assertEquals(6, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
  }
}
