package com.dorrovio;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Kept so callers can invoke initializeFlipper unchanged; it has no effect.
 */
public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // Flipper is disabled in this build, so there is nothing to initialize.
  }
}
