/*
 * Schedules, cancels and shows local notifications keyed by an integer id. scheduleNotification
 * packs the texts and target activity class into a broadcast Intent and sets an alarm with it.
 * When the alarm fires, onReceive unpacks them into a notification whose tap opens that class. The
 * id serves as the alarm PendingIntent's request code, the tap PendingIntent's request code and
 * the notification id. One id therefore names the whole chain, and cancelNotification can remove
 * both the alarm and a notification already shown.
 */
package com.pelribex.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local push notifications for the game: an alarm per notification id that broadcasts to this
 * receiver, which then shows the notification. Tapping it opens the game's activity (unityClass).
 */
public class ShftNotificationReceiver extends BroadcastReceiver {
  private static final String CHANNEL_ID = "shft_notifications";
  private static final String EXTRA_ID = "notificationId";
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_TEXT = "text";
  private static final String EXTRA_TICKER = "ticker";
  private static final String EXTRA_UNITY_CLASS = "unityClass";

  /**
   * FLAG_IMMUTABLE is added to every flag set. PendingIntents match on request code and on the
   * Intent without its extras, so a bare Intent for this receiver finds the one scheduled with
   * extras under the same id.
   */
  private static PendingIntent getAlarmIntent(Context context, int id, Intent intent, int flags) {
    return PendingIntent.getBroadcast(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void scheduleNotification(Activity activity, int id, long delayInSeconds,
                                          String title, String text, String ticker, String unityClass) {
    Intent intent = new Intent(activity, ShftNotificationReceiver.class);
    intent.putExtra(EXTRA_ID, id);
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_TEXT, text);
    intent.putExtra(EXTRA_TICKER, ticker);
    intent.putExtra(EXTRA_UNITY_CLASS, unityClass);
    // FLAG_UPDATE_CURRENT replaces the extras when an id is scheduled again. AlarmManager.set with
    // a matching PendingIntent replaces the earlier alarm, so each id keeps at most one pending
    // notification.
    PendingIntent alarmIntent = getAlarmIntent(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Seconds become wall-clock milliseconds: a delay of 60 fires 60000 ms after now. RTC_WAKEUP
    // wakes the device for it.
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1000, alarmIntent);
  }

  /**
   * Removes the alarm and any shown notification of this id. True only when the id was still
   * scheduled.
   */
  public static boolean cancelNotification(Activity activity, int id) {
    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // This runs before the lookup, so a notification already shown is removed even when no alarm
    // remains and false is returned.
    notificationManager.cancel(id);

    // FLAG_NO_CREATE answers null instead of creating a PendingIntent when none matches.
    PendingIntent alarmIntent = getAlarmIntent(activity, id, new Intent(activity, ShftNotificationReceiver.class), PendingIntent.FLAG_NO_CREATE);
    if (alarmIntent == null) {
      return false;
    }
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(alarmIntent);
    // Cancelling the PendingIntent itself makes the next FLAG_NO_CREATE lookup answer null, so a
    // second cancel of the same id returns false.
    alarmIntent.cancel();
    return true;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing id extra reads as 0.
    int id = intent.getIntExtra(EXTRA_ID, 0);
    // The alarm has fired, so this id is no longer scheduled.
    PendingIntent alarmIntent = getAlarmIntent(context, id, new Intent(context, ShftNotificationReceiver.class), PendingIntent.FLAG_NO_CREATE);
    if (alarmIntent != null) {
      alarmIntent.cancel();
    }

    Intent openIntent = new Intent();
    // The class name given when scheduling is resolved within this context's package.
    openIntent.setClassName(context, intent.getStringExtra(EXTRA_UNITY_CLASS));
    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists with the same values changes nothing, so repeating it
    // for each notification has no effect.
    notificationManager.createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    Notification notification = new Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(intent.getStringExtra(EXTRA_TEXT))
            .setTicker(intent.getStringExtra(EXTRA_TICKER))
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();
    // Auto-cancel removes the notification when it is tapped; cancelNotification with the same id
    // can remove it sooner.
    notificationManager.notify(id, notification);
  }
}
