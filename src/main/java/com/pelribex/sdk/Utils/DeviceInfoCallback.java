package com.pelribex.sdk.Utils;

import java.util.HashMap;

/**
 * Receives the facts gathered by DeviceDetection, on the UI thread.
 */
public interface DeviceInfoCallback {
  void onComplete(HashMap<String, Object> deviceInfo);
}
