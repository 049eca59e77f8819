package com.pelribex.sdk.Callbacks;

/**
 * Single-method callback. Its result, the scheduled notification as JSON, arrives as a plain String.
 */
public interface ScheduleLocalPushNotificationCallback {

  void onComplete(String result);
}
