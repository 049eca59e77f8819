/*
 * Callback interface whose onComplete receives a boolean success flag.
 */
package com.pelribex.sdk.Callbacks;

public interface CancelLocalPushNotificationCallback {

  void onComplete(boolean success);
}
