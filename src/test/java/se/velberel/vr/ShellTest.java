/*
 * Robolectric tests of the app's Android shell, as seen from the page and from the system. They
 * cover calls made through the harness's call() on the "AChatAndroid" and "AChatVR" interfaces,
 * the foreground service, notifications, the crash dialog, and the WebViewClient and
 * WebChromeClient that the app installs on the harness's WebView. Instead of loading real pages,
 * the tests fetch those clients from the WebView's shadow, invoke their callbacks directly and
 * read the results back through Robolectric shadows. The Request and Params fakes take the place
 * of objects the WebView would pass, and several tests run pump() after a callback before
 * asserting.
 */
package se.velberel.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering ChooserResult here applies it to every test in the class, so any call the app makes
 * to FileChooserParams.parseResult gets the answer defined below.
 */
@Config(shadows = ShellTest.ChooserResult.class)
public class ShellTest extends AppHarness {
  /**
   * The app's origin; tests append paths to it directly, as in APP + "chat", and compare other
   * hosts against it.
   */
  static final String APP = WebHost.APP_URL;

  /** The WebView's own parser of a picker's result, which Robolectric's WebView lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }

  /**
   * Reads back the client the app set on the WebView, so tests can call its callbacks without a
   * page load.
   */
  WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  /**
   * Same for the chrome client, which handles permission requests, file choosing and fullscreen
   * views here.
   */
  WebChromeClient chrome() {
    return shadowOf(web).getWebChromeClient();
  }

  @Test
  public void sessionAndCallKeepTheServiceInTheForeground() throws Exception {
    // The page turning on a session starts the service in the foreground with the ready notice.
    call("AChatAndroid", "setSessionActive", true);
    ServiceController<AChatVrService> service = deliver(null);
    assertEquals("AChat VR är redo", title(shadowOf(service.get()).getLastForegroundNotification()));

    // The call title arrives padded with spaces and must be shown trimmed, and a call also
    // switches audio to communication mode.
    call("AChatAndroid", "setCallActive", true, "  Samtal med Anna ");
    deliver(service);
    assertEquals("Samtal med Anna", title(shadowOf(service.get()).getLastForegroundNotification()));
    AudioManager audio = app.getSystemService(AudioManager.class);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    // The quit action must clear both flags, drop the shared WebView, stop the service and restore
    // the normal audio mode.
    service.withIntent(new Intent(app, AChatVrService.class).setAction(AChatVrService.ACTION_QUIT)).startCommand(0, 3);
    assertFalse(AChatVrService.isSessionActive(app) || AChatVrService.isCallActive(app));
    assertNull(WebHost.get(app).webView());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void theEndOfTheSessionStopsTheService() throws Exception {
    // Ending the session is enough for the service to stop itself; no call was started in this
    // test.
    call("AChatAndroid", "setSessionActive", true);
    ServiceController<AChatVrService> service = deliver(null);
    call("AChatAndroid", "setSessionActive", false);
    deliver(service);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void pageNotificationsTakeTheirChannelAndCleanText() throws Exception {
    // Waiting for the start's update check and clearing its notice keeps that notice out of the
    // count of three below.
    awaitUpdateCheck();
    notifications().cancelAll();
    // A blank title falls back to "AChat" and the 200-character text is cut to 160. The boolean
    // picks the channel: true gives the calls channel and false the messages one, while the silent
    // variant goes to the background channel.
    call("AChatAndroid", "showNotification", " ", "x".repeat(200), true);
    call("AChatAndroid", "showNotification", "Hej", "Nytt meddelande", false);
    call("AChatAndroid", "showSilentNotification", "Tyst", "I bakgrunden", true);
    for (Notification n : shadowOf(notifications()).getAllNotifications()) {
      String title = title(n);
      String channel = title.equals("AChat") ? Notifications.CHANNEL_CALLS
          : title.equals("Hej") ? Notifications.CHANNEL_MESSAGES : Notifications.CHANNEL_BACKGROUND;
      // The title is the failure message, so a wrong channel names the notification it concerns.
      assertEquals(title, channel, n.getChannelId());
      if (title.equals("AChat")) assertEquals(160, n.extras.getCharSequence(Notification.EXTRA_TEXT).length());
    }
    // Three means each call posted its own notification instead of replacing another.
    assertEquals(3, shadowOf(notifications()).size());
  }

  @Test
  public void aCrashIsShownAtTheNextStartAndCopiedWhole() {
    // No dialog exists before the crash, so the one found after the restart comes from it.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Calling the default handler directly records a crash whose message is 3000 characters long.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
        new IllegalStateException("x".repeat(3000)));

    Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("AChat VR stängdes oväntat förra gången", shadowOf(dialog).getTitle().toString());
    // The dialog shows a shortened report, under 1510 characters, while the positive button copies
    // the full one including all 3000 characters.
    assertTrue(shadowOf(dialog).getMessage().length() < 1510);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    pump();
    String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied.contains("IllegalStateException: " + "x".repeat(3000)));
    // Once the dialog has been handled the stored crash is gone, so a later start has nothing to
    // show.
    assertNull(CrashReporter.takeLastCrash(app));
  }

  @Test
  public void factsForThePage() throws Exception {
    // With Robolectric's default device the app reports neither a headset nor a tablet.
    assertEquals("0.1.3", call("AChatAndroid", "getVersion"));
    assertEquals(false, call("AChatAndroid", "isVrHeadset"));
    assertEquals(true, call("AChatAndroid", "isNativeApp"));
    assertEquals(false, call("AChatAndroid", "isTablet"));
    // Manufacturer "Oculus" with model "Quest 3" is enough for the app to report a headset and
    // pass the model through.
    ShadowBuild.setManufacturer("Oculus");
    ShadowBuild.setModel("Quest 3");
    assertEquals(true, call("AChatAndroid", "isVrHeadset"));
    assertEquals("Quest 3", call("AChatAndroid", "getHeadsetModel"));
    // The capabilities arrive as a JSON string, which is parsed here to read its fields.
    JSONObject capabilities = new JSONObject((String) call("AChatVR", "getCaptureCapabilities"));
    assertEquals(WebHost.AUDIO_WORKLET_PATH, capabilities.getString("audioWorklet"));
    assertTrue(capabilities.getBoolean("passthroughCamera"));
  }

  /**
   * Fake permission request that only records the answer. granted stays null until grant() is
   * called, so null means the app has not answered yet, and denied becomes true once deny() is
   * called.
   */
  static final class Request extends PermissionRequest {
    final Uri origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    Request(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    public Uri getOrigin() { return origin; }
    public String[] getResources() { return resources; }
    public void grant(String[] granted) { this.granted = granted; }
    public void deny() { denied = true; }
  }

  /**
   * Hands the request to the app's chrome client and runs pump() before the caller reads the
   * answer.
   */
  Request ask(String origin, String... resources) {
    Request request = new Request(origin, resources);
    chrome().onPermissionRequest(request);
    pump();
    return request;
  }

  @Test
  public void webMediaIsGrantedOnlyToTheAppHostAndOnlyAsAllowed() {
    String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    // Another origin is refused even for audio, and protected media IDs are refused even for the
    // app host.
    assertTrue(ask("https://other.example", audio).denied);
    assertTrue(ask(APP, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied);

    // With microphone and Bluetooth already allowed, an audio-only request is granted at once.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    assertArrayEquals(new String[] {audio}, ask(APP, audio).granted);

    // Audio plus video lacks the camera permission, so the request is held unanswered while only
    // CAMERA is asked of the system.
    Request both = ask(APP, audio, video);
    assertNull(both.granted);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
    // Denying the camera (-1 is PERMISSION_DENIED) still completes the held request, granting just
    // the audio part.
    activity.onRequestPermissionsResult(4101, asked, new int[] {-1});
    assertArrayEquals(new String[] {audio}, both.granted);
  }

  /**
   * Chooser parameters for opening one image. Its createIntent adds no CATEGORY_OPENABLE, so the
   * category found on the started picker comes from the app.
   */
  static final class Params extends WebChromeClient.FileChooserParams {
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  @Test
  public void theFileChooserHandsBackTheChosenFileOrNull() {
    // The callback writes each answer to the next slot, so answers[0] counts the calls and chosen
    // keeps the answers in order.
    Uri[][] chosen = new Uri[2][];
    int[] answers = new int[1];
    ValueCallback<Uri[]> callback = uris -> chosen[answers[0]++] = uris;
    Uri file = Uri.parse("content://media/bild.jpg");

    assertTrue(chrome().onShowFileChooser(web, callback, new Params()));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    // An OK result carrying the file's URI must reach the callback as a one-element array.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, chosen[0]);

    // A cancel must still answer the callback, with null, making two answers in all.
    chrome().onShowFileChooser(web, callback, new Params());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers[0]);
    assertNull(chosen[1]);
  }

  @Test
  public void fullscreenVideoCoversThePageUntilBack() {
    View video = new View(activity);
    int[] hidden = new int[1];
    // The runnable counts the calls to onCustomViewHidden.
    chrome().onShowCustomView(video, () -> hidden[0]++);
    View container = (View) web.getParent();
    // The video is placed beside the page's container, under the same parent, and the container is
    // made invisible rather than removed.
    assertSame(container.getParent(), video.getParent());
    assertEquals(View.INVISIBLE, container.getVisibility());

    // Back and then the WebView's own onHideCustomView both arrive, yet the callback must run only
    // once and the video must be detached.
    activity.onBackPressed();
    chrome().onHideCustomView();
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, container.getVisibility());
    assertEquals(1, hidden[0]);
  }

  @Test
  public void otherHostsOpenOutsideAndNeverInTheWebView() {
    // The app host's main frame loads in the WebView (false), while a subframe from another host
    // is blocked and opens nothing.
    assertFalse(client().shouldOverrideUrlLoading(web, request(APP + "chat", "GET", true, false)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://ads.example/x", "GET", false, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A main-frame link to another host opens outside, through an activity carrying its URI.
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/", "GET", true, false)));
    assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
    // Downloads, even from the app host, go to an ACTION_VIEW activity rather than into the
    // WebView.
    shadowOf(web).getDownloadListener().onDownloadStart(APP + "fil.pdf", "", "", "application/pdf", 10);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void backGoesBackInTheHistoryElseMovesTheTaskBack() {
    // With history, the WebView goes back exactly once and the task stays; without history, the
    // task moves to the back.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void aMainFrameErrorOnTheAppHostShowsTheOfflinePageWhoseRetryReloads() throws Exception {
    // Only an error on the app host's main frame swaps in the offline page; a failed subresource
    // and a failed frame from another host leave the page alone.
    web.loadUrl(APP + "chat");
    client().onReceivedError(web, request(APP + "bild.png", "GET", false, false), null);
    client().onReceivedError(web, request("https://other.example/", "GET", true, false), null);
    assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    client().onReceivedError(web, request(APP + "chat", "GET", true, false), null);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("AChat VR är offline"));
    // Retry reloads the app's root, not the chat URL that failed.
    call("AChatVR", "reload");
    assertEquals(APP, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void theWorkletIsServedFromTheAssetsAndTheBridgeInjectedOnTheAppHostOnly() throws Exception {
    // The worklet is served from the assets, uncached, only for a GET of the app host's worklet
    // path. A POST, another host or another file gets null, which lets the WebView load it itself.
    String path = WebHost.AUDIO_WORKLET_PATH;
    WebResourceResponse worklet = client().shouldInterceptRequest(web, request(APP + path.substring(1), "GET", false, false));
    assertEquals("no-store", worklet.getResponseHeaders().get("Cache-Control"));
    assertTrue(read(worklet.getData()).contains("registerProcessor('achat-vr-audio'"));
    assertNull(client().shouldInterceptRequest(web, request(APP + path.substring(1), "POST", false, false)));
    assertNull(client().shouldInterceptRequest(web, request("https://other.example" + path, "GET", false, false)));
    assertNull(client().shouldInterceptRequest(web, request(APP + "app.js", "GET", false, false)));

    // Finishing a page from another host injects nothing, while starting the app host's page
    // evaluates exactly the bridge asset.
    client().onPageFinished(web, "https://other.example/");
    String bridge = read(app.getAssets().open("achat-vr-bridge.js"));
    assertFalse(bridge.equals(shadowOf(web).getLastEvaluatedJavascript()));
    client().onPageStarted(web, APP, null);
    assertEquals(bridge, shadowOf(web).getLastEvaluatedJavascript());
  }

  /**
   * Reads the whole stream and decodes it as UTF-8.
   */
  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  public void aGoneRendererGetsANewWebViewInTheActivity() {
    // The container is kept to check that the replacement WebView goes back into the same place.
    View container = (View) web.getParent();
    // Returning true reports the crash as handled. After pump() the old WebView is destroyed,
    // WebHost holds a new one, and the crash is stored as the last crash.
    assertTrue(client().onRenderProcessGone(web, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    }));
    pump();
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNotSame(web, WebHost.get(app).webView());
    assertSame(container, WebHost.get(app).webView().getParent());
    assertTrue(CrashReporter.takeLastCrash(app).contains("WebView-renderaren kraschade"));
  }

  @Test
  public void notificationPermissionAndSettingsFromThePage() throws Exception {
    // The page can ask for the notification permission and open the app's notification settings.
    call("AChatAndroid", "requestNotificationPermission");
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    call("AChatAndroid", "openNotificationSettings");
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // Once the WebView is on another host, the same call starts nothing. Clearing earlier intents
    // first means the null check sees only what this call starts.
    web.loadUrl("https://other.example/");
    shadowOf(app).clearNextStartedActivities();
    call("AChatAndroid", "openNotificationSettings");
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /**
   * Counts flush() calls instead of flushing.
   */
  static final class Cookies extends RoboCookieManager {
    int flushes;

    @Override
    public void flush() {
      flushes++;
    }
  }

  @Test
  public void cookiesAreFlushedOnPauseAndWhenTheAppHostAsks() throws Exception {
    Cookies cookies = new Cookies();
    // Robolectric keeps its cookie manager in this static field, so replacing it sends the app's
    // flushes to the counter.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
    // Pausing flushes once, the page's persistSession flushes once more, and persistSession from
    // another host flushes not at all.
    controller.pause();
    assertEquals(1, cookies.flushes);
    call("AChatAndroid", "persistSession");
    assertEquals(2, cookies.flushes);
    web.loadUrl("https://other.example/");
    call("AChatAndroid", "persistSession");
    assertEquals(2, cookies.flushes);
  }

  @Test
  public void destroyShutsTheWebViewDownOnlyWhenFinishingWithNothingActive() {
    // An active session keeps the WebView alive through a finishing destroy: it is detached from
    // the layout, but WebHost still holds it.
    AChatVrService.setSessionActive(app, true);
    activity.finish();
    controller.pause().stop().destroy();
    assertNull(web.getParent());
    assertSame(web, WebHost.get(app).webView());

    AChatVrService.setSessionActive(app, false);
    // A new activity reattaches the same WebView, and destroying that activity without finishing
    // keeps the WebView.
    ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
    assertNotNull(web.getParent());
    next.pause().stop().destroy();
    assertSame(web, WebHost.get(app).webView());
    // Only a finishing destroy with nothing active destroys the WebView and clears WebHost.
    next = Robolectric.buildActivity(MainActivity.class).setup();
    next.get().finish();
    next.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(WebHost.get(app).webView());
  }
}
