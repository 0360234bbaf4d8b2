/*
 * Records crashes and other failures in a file in the app's private storage, so that the next
 * start can show them. An uncaught crash is written before the previous handler ends the process.
 */
package se.velberel.vr;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class CrashReporter {
  private static final String FILE = "achat-vr-crash.txt";
  /** Only the newest 16000 characters are kept when several reports pile up. */
  private static final int MAX_CHARS = 16_000;

  private CrashReporter() {
  }

  static void install(final Application app) {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      record(app, "Krasch i tråden " + thread.getName(), error);
      // The handler that was there before still runs, so the process ends as it would have.
      if (previous != null) previous.uncaughtException(thread, error);
    });
  }

  /** The throwable may be null for a report that has no stack trace. */
  static synchronized void record(Context context, String what, Throwable error) {
    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter(text);
    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + what);
    out.println("AChat VR " + DeviceInfo.appVersion(context) + " på " + DeviceInfo.model()
        + " (Android " + Build.VERSION.RELEASE + ")");
    if (error != null) error.printStackTrace(out);
    out.flush();
    try {
      String all = read(context) + text;
      if (all.length() > MAX_CHARS) all = all.substring(all.length() - MAX_CHARS);
      // Written at once, because an uncaught crash ends the process right after.
      Files.write(file(context).toPath(), all.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      // Nothing more can be done when the report itself cannot be written.
    }
  }

  /** Returns the recorded text and clears it, or null when nothing was recorded. */
  static synchronized String takeLastCrash(Context context) {
    File file = file(context);
    if (!file.exists()) return null;
    String text = read(context);
    file.delete();
    return text.isEmpty() ? null : text;
  }

  private static String read(Context context) {
    try {
      return new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
    } catch (Exception missing) {
      return "";
    }
  }

  private static File file(Context context) {
    return new File(context.getApplicationContext().getFilesDir(), FILE);
  }
}
