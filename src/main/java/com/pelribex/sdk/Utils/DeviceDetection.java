package com.pelribex.sdk.Utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gathers the device facts sent with authentication. They need no Context, so they are read off
 * the UI thread and handed to the callback on the UI thread.
 */
public class DeviceDetection {

  public void getDeviceInfoAsync(final DeviceInfoCallback deviceInfoCallback) {
    new AsyncTask<Void, Void, HashMap<String, Object>>() {
      @Override
      protected HashMap<String, Object> doInBackground(Void... params) {
        HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
        deviceInfo.put("platform", "android");
        deviceInfo.put("osVersion", Build.VERSION.RELEASE);
        deviceInfo.put("apiLevel", Build.VERSION.SDK_INT);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("locale", Locale.getDefault().toString());
        deviceInfo.put("timeZone", TimeZone.getDefault().getID());
        return deviceInfo;
      }

      @Override
      protected void onPostExecute(HashMap<String, Object> deviceInfo) {
        if (deviceInfoCallback != null) {
          deviceInfoCallback.onComplete(deviceInfo);
        }
      }
    }.execute();
  }
}
