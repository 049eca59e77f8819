package com.pelribex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelribex.sdk.Data.ShftData;

import org.json.JSONException;
import org.json.JSONObject;

public class ShftUi {
  private static final String TAG = ShftUi.class.getSimpleName();

  private static ShftUi mInstance;

  public static ShftUi getInstance() {
    if (mInstance == null) {
      mInstance = new ShftUi();
    }
    return mInstance;
  }

  private ShftUi() {}

  public void onCloseClicked(Activity activity, ShftFragment shftFragment) {
    Log.d(TAG, "onCloseClicked");

    // Move on to the next advertisement
    ShftData.getInstance().incrementCurrentAdvertisementIndex();

    // Finish
    activity.finish();
  }

  public void onInstallClicked(final Activity activity, ShftFragment shftFragment) {
    Log.d(TAG, "onInstallClicked");

    // Open the store page on the UI thread
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Get the current advertisement
        final JSONObject currentAdvertisement = ShftData.getInstance().getCurrentAdvertisement();

        // Get the package name of the current advertisement
        String packageName = "";
        try {
          // If packageName is missing, the store is still opened with an empty id.
          packageName = currentAdvertisement.getString("packageName");
        } catch (JSONException e) {
        }

        // Try to "market://" which will open in the Google Play Store app
        try{
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
          activity.startActivity(marketIntent);
        } catch(ActivityNotFoundException ex) {
          // If Android failed to open the Google Play Store app, try the https method
          ex.printStackTrace();
          Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
          activity.startActivity(webIntent);
        }
      }
    });
  }
}
