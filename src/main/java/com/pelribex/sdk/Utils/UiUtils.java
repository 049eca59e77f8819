/*
 * Fetches an image from a URL and shows it in a view. Each call starts a new thread, which opens
 * the URL and decodes the stream. The bitmap is then handed back to the UI thread: through the
 * activity for buttons, and through the view's own post for static ads.
 */
package com.pelribex.sdk.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads remote images into views: the download and decoding run off the UI thread, the views are
 * changed on it.
 */
public class UiUtils {
  private final static String TAG = UiUtils.class.getSimpleName();

  /**
   * Answers null when the URL cannot be read, after logging the error. BitmapFactory also gives
   * null when the bytes do not decode as an image. Callers pass that null on to the view
   * unchanged.
   */
  private static Bitmap downloadBitmap(String imageUrl) {
    try (InputStream inputStream = new URL(imageUrl).openStream()) {
      return BitmapFactory.decodeStream(inputStream);
    } catch (IOException e) {
      Log.e(TAG, "Could not load " + imageUrl, e);
      return null;
    }
  }

  public static void setButtonImageFromRemoteUrl(final String imageUrl, final ImageButton imageButton, final Activity activity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Bitmap bitmap = downloadBitmap(imageUrl);
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            imageButton.setImageBitmap(bitmap);
          }
        });
      }
    }).start();
  }

  /**
   * The spinner is hidden in the same UI-thread step that sets the image. It is hidden even when
   * the download answered null.
   */
  public static void setStaticAdFromRemoteUrl(final String imageUrl, final ImageView imageView, final ProgressBar loadingSpinner) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final Bitmap bitmap = downloadBitmap(imageUrl);
        imageView.post(new Runnable() {
          @Override
          public void run() {
            imageView.setImageBitmap(bitmap);
            loadingSpinner.setVisibility(View.GONE);
          }
        });
      }
    }).start();
  }
}
