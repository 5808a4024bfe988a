package com.capacitorjs.plugins.pushnotifications;

import android.app.KeyguardManager;
import android.content.Context;

/** Device-state checks. */
final class DeviceStateUtils {

  private DeviceStateUtils() {}

  /** True if the device or its keyguard is locked. */
  static boolean isDeviceLocked(Context context) {
    // A null context or absent keyguard service counts as unlocked.
    if (context == null) {
      return false;
    }

    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    if (km == null) {
      return false;
    }

    // Either check counts, so a non-secure keyguard also reports locked.
    return km.isDeviceLocked() || km.isKeyguardLocked();
  }
}
