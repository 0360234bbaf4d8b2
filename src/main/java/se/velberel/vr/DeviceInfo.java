/*
 * Facts about the headset and this build, and the capture settings chosen from them.
 */
package se.velberel.vr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

final class DeviceInfo {
  private DeviceInfo() {
  }

  /** The installed package's versionCode, or this build's when the package cannot be read. */
  static long appVersionCode(Context context) {
    PackageInfo info = packageInfo(context);
    return info != null ? info.getLongVersionCode() : BuildConfig.VERSION_CODE;
  }

  static String appVersion(Context context) {
    PackageInfo info = packageInfo(context);
    return info != null && info.versionName != null ? info.versionName : BuildConfig.VERSION_NAME;
  }

  private static PackageInfo packageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      return null;
    }
  }

  /** Quest headsets report Oculus (older) or Meta as maker, and "Quest …" as model. */
  static boolean isQuest() {
    String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
    return maker.equals("oculus") || maker.equals("meta") || model().toLowerCase(Locale.ROOT).contains("quest");
  }

  static String model() {
    return Build.MODEL == null ? "" : Build.MODEL;
  }

  /**
   * The passthrough camera API needs a Quest 3 or 3S with Horizon OS v74 or later, which runs on
   * Android 14 (API 34); the API level is the part of that which the app can read.
   */
  static boolean supportsPassthroughCamera() {
    return isQuest() && model().toLowerCase(Locale.ROOT).contains("quest 3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
  }

  static int captureFps() {
    return 30;
  }

  static int captureMaxWidth() {
    return 1920;
  }

  static int jpegQuality() {
    return 70;
  }

  static int jpegMaxWidth() {
    return 1280;
  }

  static int jpegFps() {
    return 15;
  }

  /** About 0.1 bit per pixel and frame, kept within 1..12 Mbit/s. */
  static int streamBitrate(int width, int height, int fps) {
    long bits = (long) width * height * fps / 10;
    return (int) Math.max(1_000_000L, Math.min(12_000_000L, bits));
  }
}
