/*
 * Fetches a JSON manifest at most once per INTERVAL_MS, using a timestamp kept in private
 * SharedPreferences. It compares the manifest's versionCode with the installed one on a daemon
 * thread, and hands the version label and URL to Notifications when the manifest is newer.
 */
package se.velberel.vr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Silent update check: fetches a small JSON manifest no more than once a day in a background
 * thread and posts a notification when a newer version is available.
 */
final class UpdateChecker {
  private static final String MANIFEST_URL = "https://updates.example/vr/vr-update.json";
  private static final String PREFS = "achat_vr_update";
  private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;

  private UpdateChecker() {
  }

  static void checkInBackground(Context context) {
    final Context app = context.getApplicationContext();
    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long last = prefs.getLong("last_check", 0L);
    // With no stored timestamp, last is 0 and the check runs. If the clock has moved back, the
    // difference is negative and the check is skipped.
    if (System.currentTimeMillis() - last < INTERVAL_MS) return;
    // The timestamp is stored before fetching, so a failed fetch also waits a full interval before
    // retrying.
    prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
          connection.setConnectTimeout(8000);
          connection.setReadTimeout(8000);
          // Any status other than 200 ends the attempt quietly. The finally block still
          // disconnects.
          if (connection.getResponseCode() != 200) return;
          InputStream input = connection.getInputStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[4096];
          int read;
          while ((read = input.read(chunk)) > 0 && buffer.size() < 64 * 1024) buffer.write(chunk, 0, read);
          input.close();
          JSONObject manifest = new JSONObject(buffer.toString("UTF-8"));
          long onServer = manifest.optLong("versionCode", 0L);
          String url = manifest.optString("url", "");
          // Notifies only for a strictly higher versionCode, where a missing one reads as 0, and a
          // URL under the expected update prefix.
          if (onServer > DeviceInfo.appVersionCode(app) && url.startsWith("https://updates.example/")) {
            Notifications.showUpdate(app, manifest.optString("version", "ny"), url);
          }
        } catch (Exception ignored) {
          // Best-effort.
        } finally {
          if (connection != null) connection.disconnect();
        }
      }
    }, "achat-vr-update");
    thread.setDaemon(true);
    thread.start();
  }
}
