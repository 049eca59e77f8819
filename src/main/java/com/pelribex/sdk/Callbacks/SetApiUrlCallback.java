package com.pelribex.sdk.Callbacks;

/**
 * Single-method callback. Its result arrives as a plain String.
 */
public interface SetApiUrlCallback {
  /**
   * The string result of the callback executed after the SetApiUrl function completes
   * @param result the result string
   */
  void onComplete(String result);
}
