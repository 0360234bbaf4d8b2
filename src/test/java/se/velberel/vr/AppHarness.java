package se.velberel.vr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Boots the app as the launcher does, and calls it as the page and the WebView do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  Application app;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  /** Every script that the app ran in the page, in order, as far as pump() saw them. */
  final List<String> scripts = new ArrayList<>();

  @Before
  public void boot() {
    app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = WebHost.get(app).webView();
  }

  /** Waits for the update check that each start may run. */
  static void awaitUpdateCheck() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("achat-vr-update")) thread.join(10_000);
    }
  }

  /** The singletons outlive a test in this JVM; each test starts from a new app. */
  @After
  public void reset() throws Exception {
    SteamVrLink link = ReflectionHelpers.getStaticField(SteamVrLink.class, "instance");
    if (link != null) link.stop(null);
    CaptureController capture = CaptureController.get();
    capture.stop("test");
    HandlerThread worker = ReflectionHelpers.getField(capture, "worker");
    if (worker != null) worker.quitSafely();
    for (String field : new String[] {"worker", "workerHandler", "app"}) ReflectionHelpers.setField(capture, field, null);
    ReflectionHelpers.setStaticField(WebHost.class, "instance", null);
    ReflectionHelpers.setStaticField(SteamVrLink.class, "instance", null);
    ReflectionHelpers.setStaticField(AChatVrService.class, "running", false);
  }

  /** Calls a method of a JavaScript interface as the page does, then runs what it posted. */
  Object call(String bridge, String method, Object... args) throws Exception {
    Object target = shadowOf(web).getJavascriptInterface(bridge);
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(method)) continue;
      m.setAccessible(true);
      Object result = m.invoke(target, args);
      pump();
      return result;
    }
    throw new NoSuchMethodException(method);
  }

  /** Runs the main looper's due tasks one at a time, keeping each script they run in the page. */
  void pump() {
    String seen = shadowOf(web).getLastEvaluatedJavascript();
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      if (script != seen && script != null) scripts.add(script);
      seen = script;
    }
  }

  /** Pumps until the condition holds, for at most ten seconds of work on other threads. */
  void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      pump();
    }
    if (!condition.getAsBoolean()) throw new AssertionError("väntade förgäves");
  }

  /** The messages that WebHost.postSteamVr gave window.achatSteamVrNative. */
  List<JSONObject> steamVrMessages() {
    List<JSONObject> messages = new ArrayList<>();
    for (String script : scripts) {
      int start = script.indexOf("achatSteamVrNative(\"");
      if (start < 0) continue;
      try {
        String json = (String) new JSONTokener(script.substring(start + 19)).nextValue();
        messages.add(new JSONObject(json));
      } catch (Exception e) {
        throw new AssertionError(script, e);
      }
    }
    return messages;
  }

  /** Hands the service the next intent that the app started it with, as Android does. */
  ServiceController<AChatVrService> deliver(ServiceController<AChatVrService> service) {
    Intent intent = shadowOf(app).getNextStartedService();
    if (service == null) service = Robolectric.buildService(AChatVrService.class, intent).create();
    else service.withIntent(intent);
    return service.startCommand(0, 1);
  }

  NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  static String title(Notification notification) {
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
  }
}
