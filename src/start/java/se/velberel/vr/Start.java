/*
 * The launcher's part under Robolectric, the app's host here: boots the app (the Application, then
 * MainActivity created, started and resumed) and prints what a user would see. Run by name:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dpairing=offer.json]
 * With -Dpairing, the page's call AChatAndroid.startSteamVr is made with that file's JSON, and what
 * reaches the page is printed.
 */
package se.velberel.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // A device's package manager gives the app its native library folder; here it is stubs/.
    app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    print(activity.getWindow().getDecorView(), "");
    WebView web = WebHost.get(app).webView();
    if (web != null) System.out.println("WebView laddar: " + shadowOf(web).getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
    String pairing = System.getProperty("pairing");
    if (pairing != null && web != null) {
      Object bridge = shadowOf(web).getJavascriptInterface("AChatAndroid");
      Method call = bridge.getClass().getMethod("startSteamVr", String.class);
      call.setAccessible(true);
      call.invoke(bridge, new String(Files.readAllBytes(new File(pairing).toPath()), "UTF-8"));
    }
    // Background work (the update check, the link helper) gets time to answer.
    String shown = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
    for (int i = 0; i < 30; i++) {
      Thread.sleep(100);
      // One task at a time, so that each message to the page is seen.
      while (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).runOneTask();
        String script = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
        if (pairing != null && script != null && !script.equals(shown)) System.out.println("Till sidan: " + script);
        shown = script;
      }
    }
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    for (Notification n : shadowOf(notifications).getAllNotifications()) {
      System.out.println("Notis: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  private static void print(View view, String indent) {
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text
        + (view.getVisibility() == View.VISIBLE ? "" : " (dold)"));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
  }
}
