/*
 * Single-method callback interface; onComplete receives its result as a String.
 */
package com.pelribex.sdk.Callbacks;

public interface GetUserDataPropertiesCallback {
  void onComplete(String result);
}
