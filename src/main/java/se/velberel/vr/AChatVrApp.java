/*
 * Installs crash reporting, then creates notification channels, whenever the app process starts.
 */
package se.velberel.vr;

import android.app.Application;

public final class AChatVrApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    CrashReporter.install(this);
    Notifications.createChannels(this);
  }
}
