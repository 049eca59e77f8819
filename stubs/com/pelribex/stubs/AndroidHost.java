/*
 * STAND-IN for the Android host's part under Robolectric, used by the example and the tests.
 * On a device java.net.URL already uses Android's own HTTP handler; the JVM's refuses PATCH, so
 * useAndroidHttp() installs Android's (it can be set once per JVM). Robolectric's main looper is
 * paused: idleUntil() runs what was posted to it until a condition holds, for at most ten seconds.
 */
package com.pelribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
  private AndroidHost() {}

  public static void useAndroidHttp() {
    try {
      URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
    } catch (Error alreadySet) {
      // set by an earlier test or sandbox in this JVM
    }
  }

  public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return condition.getAsBoolean();
  }
}
