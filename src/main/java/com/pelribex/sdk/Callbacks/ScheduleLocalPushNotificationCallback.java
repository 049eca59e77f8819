package com.pelribex.sdk.Callbacks;

public interface ScheduleLocalPushNotificationCallback {

  /**
   * The string passed here is named callbackId rather than result.
   */
  void onComplete(String callbackId);
}
