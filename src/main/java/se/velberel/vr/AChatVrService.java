/*
 * Runs a foreground service while a session, a call or a capture is active, and shows that state
 * in one ongoing notification. Session and call flags are stored in private shared preferences.
 * Static helpers write these flags from anywhere and then send a refresh intent. The service reads
 * the flags in applyState, picks foreground types, holds or drops the wake and Wi-Fi locks, and
 * switches the call audio mode. Projection starts go through the service so the media projection
 * type is declared before capture begins. When nothing needs it, the service releases everything
 * and stops itself.
 */
package se.velberel.vr;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public final class AChatVrService extends Service {
  static final String ACTION_REFRESH = "se.velberel.vr.REFRESH";
  static final String ACTION_QUIT = "se.velberel.vr.QUIT";
  static final String ACTION_STOP_CAPTURE = "se.velberel.vr.STOP_CAPTURE";
  static final String ACTION_START_PROJECTION = "se.velberel.vr.START_PROJECTION";
  static final String EXTRA_RESULT_CODE = "resultCode";
  static final String EXTRA_RESULT_DATA = "resultData";
  static final String EXTRA_AUDIO = "audio";

  private static final String TAG = "AChatVR";
  private static final int NOTIFICATION_ID = 1001;
  private static final String PREFS = "achat_vr_state";
  private static final String KEY_SESSION = "session_active";
  private static final String KEY_CALL = "call_active";
  private static final String KEY_TITLE = "call_title";
  /**
   * Foreground service type bits. currentTypes ORs them into a mask that is passed to
   * startForeground.
   */
  private static final int TYPE_MEDIA_PROJECTION = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
  private static final int TYPE_CAMERA = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
  private static final int TYPE_MICROPHONE = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
  private static final int TYPE_REMOTE_MESSAGING = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;

  /**
   * Set in onCreate and cleared in onDestroy, so static callers can tell whether an instance
   * exists. It is volatile so static callers on any thread see the latest value.
   */
  private static volatile boolean running;

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private AudioManager audioManager;
  private AudioFocusRequest audioFocusRequest;
  /**
   * Guards acquireResources and releaseResources so the locks are taken and released at most once
   * per cycle.
   */
  private boolean resourcesHeld;
  /**
   * Last mode applied by setCallAudioMode, so a repeat call with the same value returns early.
   */
  private boolean callModeActive;

  private static SharedPreferences prefs(Context context) {
    // Uses the application context, so every caller gets the same preferences file whatever
    // Context it passes.
    return context.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  public static boolean isSessionActive(Context context) {
    return prefs(context).getBoolean(KEY_SESSION, false);
  }

  public static boolean isCallActive(Context context) {
    return prefs(context).getBoolean(KEY_CALL, false);
  }

  public static boolean isRunning() {
    return running;
  }

  public static void setSessionActive(Context context, boolean active) {
    SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_SESSION, active);
    // Ending the session also clears any stored call, so a call flag cannot outlive its session
    // here.
    if (!active) editor.putBoolean(KEY_CALL, false);
    editor.apply();
    refresh(context);
  }

  public static void setCallActive(Context context, boolean active, String title) {
    // Any call update marks the session active, even when active is false. The fallback title
    // depends on active.
    prefs(context)
        .edit()
        .putBoolean(KEY_SESSION, true)
        .putBoolean(KEY_CALL, active)
        .putString(KEY_TITLE, Notifications.clean(title, active ? "AChat-samtal pågår" : "AChat VR körs i bakgrunden"))
        .apply();
    refresh(context);
  }

  public static void refresh(Context context) {
    // A plain refresh never starts the service from idle. If an instance is still running, it
    // still gets the intent, so it can notice that nothing is active and stop itself.
    if (!isSessionActive(context) && !isCallActive(context) && !CaptureController.get().isActive() && !running) return;
    Intent intent = new Intent(context, AChatVrService.class).setAction(ACTION_REFRESH);
    send(context, intent);
  }

  /**
   * The service must enter the foreground with the media projection type before
   * CaptureController.startScreen can use the consent result.
   */
  public static void startProjection(Context context, int resultCode, Intent data, boolean audio) {
    Intent intent = new Intent(context, AChatVrService.class)
        .setAction(ACTION_START_PROJECTION)
        .putExtra(EXTRA_RESULT_CODE, resultCode)
        .putExtra(EXTRA_RESULT_DATA, data)
        .putExtra(EXTRA_AUDIO, audio);
    send(context, intent);
  }

  private static void send(Context context, Intent intent) {
    try {
      // This call can throw, for example when a foreground start from the background is refused.
      // Only a projection start tells the user, through CaptureController, because otherwise the
      // stream would silently never begin.
      context.getApplicationContext().startForegroundService(intent);
    } catch (RuntimeException failure) {
      Log.w(TAG, "Kunde inte starta bakgrundstjänsten", failure);
      if (ACTION_START_PROJECTION.equals(intent.getAction())) {
        CaptureController.get().reportError("Android tillät inte att streamen startade i bakgrunden. Öppna AChat VR-panelen och försök igen.");
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before anything else, so refresh calls made during startup reach this instance.
    running = true;
    Notifications.createChannels(this);
    audioManager = getSystemService(AudioManager.class);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system redelivers a null intent when it restarts a sticky service, so a null intent is
    // handled as a refresh.
    String action = intent == null ? ACTION_REFRESH : intent.getAction();
    if (ACTION_QUIT.equals(action)) {
      // A service started with startForegroundService must call startForeground even when
      // quitting. Passing 0 posts the notification with baseline types before teardown.
      startForegroundSafely(0);
      CaptureController.get().stop("Avslutad från notisen");
      // The flags are cleared directly rather than through setSessionActive, which would send yet
      // another refresh to this service.
      prefs(this).edit().putBoolean(KEY_SESSION, false).putBoolean(KEY_CALL, false).apply();
      WebHost.get(this).shutdown();
      stopEverything();
      return START_NOT_STICKY;
    }
    if (ACTION_STOP_CAPTURE.equals(action)) {
      // Falls through to applyState, which drops the capture types and stops the service if
      // nothing else is active.
      CaptureController.get().stop("Stoppad från notisen");
    }
    if (ACTION_START_PROJECTION.equals(action)) {
      // The current types plus media projection must be accepted before capture starts. If they
      // are refused, even when the baseline retry succeeds, capture is skipped and applyState
      // decides whether the service stays.
      if (!startForegroundSafely(currentTypes() | TYPE_MEDIA_PROJECTION)
          || (getForegroundServiceType() & TYPE_MEDIA_PROJECTION) == 0) {
        CaptureController.get().reportError("Headsetet tillät inte skärminspelning i bakgrunden.");
        applyState();
        return START_NOT_STICKY;
      }
      // The result code defaults to 0 when the extra is missing.
      int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
      Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
      boolean audio = intent.getBooleanExtra(EXTRA_AUDIO, false);
      CaptureController.get().startScreen(this, resultCode, data, audio);
    }
    applyState();
    // Sticky only while something is active, so the system restarts the service after a kill only
    // in that case.
    return isNeeded() ? START_STICKY : START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Stoppa bara tjänsten när ingen session, inget samtal och ingen inspelning pågår.
    if (!isNeeded()) stopEverything();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    running = false;
    // Drops the locks and resets the audio mode, even if the service was stopped without
    // stopEverything.
    releaseResources();
    super.onDestroy();
  }

  private boolean isNeeded() {
    return isSessionActive(this) || isCallActive(this) || CaptureController.get().isActive();
  }

  private void applyState() {
    // Refreshing the foreground first keeps the notification and types in line with the current
    // state. A failed start or an idle state stops the service.
    if (!startForegroundSafely(currentTypes()) || !isNeeded()) {
      stopEverything();
      return;
    }
    // Locks are held during a call or any capture, but not for an idle session alone.
    if (isCallActive(this) || CaptureController.get().isActive()) acquireResources();
    else releaseResources();
    setCallAudioMode(isCallActive(this));
  }

  private void stopEverything() {
    releaseResources();
    // Failures are ignored so that stopSelf always runs.
    try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (RuntimeException ignored) { }
    stopSelf();
  }

  private boolean has(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Example: a call with RECORD_AUDIO granted plus screen capture gives TYPE_MICROPHONE |
   * TYPE_MEDIA_PROJECTION. With nothing active the result is 0, and startForegroundSafely falls
   * back to its baseline.
   */
  private int currentTypes() {
    CaptureController capture = CaptureController.get();
    int types = 0;
    if (isCallActive(this) && has(Manifest.permission.RECORD_AUDIO))
      types |= TYPE_MICROPHONE;
    if (capture.isScreenActive())
      types |= TYPE_MEDIA_PROJECTION;
    if (capture.isCameraActive() && has(Manifest.permission.CAMERA))
      types |= TYPE_CAMERA;
    if (capture.isAudioActive() && has(Manifest.permission.RECORD_AUDIO))
      types |= TYPE_MICROPHONE;
    return types;
  }

  /**
   * Returns true once any attempt succeeds. Example: on API 34, a refused TYPE_MICROPHONE is
   * retried with TYPE_REMOTE_MESSAGING. On API 33 with requested 0, the untyped start is tried
   * once and a failure returns false.
   */
  private boolean startForegroundSafely(int requestedTypes) {
    Notification notification = buildNotification();
    // From API 34 the remote messaging type is the baseline. Below that, the untyped overload is
    // used.
    int baselineTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? TYPE_REMOTE_MESSAGING : 0;
    int types = requestedTypes != 0 ? requestedTypes : baselineTypes;
    try {
      if (types == 0) startForeground(NOTIFICATION_ID, notification);
      else startForeground(NOTIFICATION_ID, notification, types);
      return true;
    } catch (RuntimeException failure) {
      Log.w(TAG, "startForeground med typer " + types + " nekades", failure);
      // There is no second try when the first attempt already used the baseline.
      if (types == baselineTypes) return false;
    }
    try {
      if (baselineTypes == 0) startForeground(NOTIFICATION_ID, notification);
      else startForeground(NOTIFICATION_ID, notification, baselineTypes);
      return true;
    } catch (RuntimeException failure) {
      Log.e(TAG, "startForeground misslyckades helt", failure);
      return false;
    }
  }

  private Notification buildNotification() {
    CaptureController capture = CaptureController.get();
    boolean callActive = isCallActive(this);
    String title;
    String text;
    String channel;
    // Priority is capture first, then call, then idle. During capture the call title moves into
    // the text line.
    if (capture.isActive()) {
      title = capture.isCameraActive() ? "Streamar passthrough-kameran" : "Streamar headset-vyn";
      text = callActive
          ? Notifications.clean(prefs(this).getString(KEY_TITLE, null), "AChat-samtal pågår")
          : "AChat VR delar det du ser.";
      channel = Notifications.CHANNEL_CAPTURE;
    } else if (callActive) {
      title = Notifications.clean(prefs(this).getString(KEY_TITLE, null), "AChat-samtal pågår");
      text = "Samtalet fortsätter när panelen är stängd.";
      channel = Notifications.CHANNEL_CALLS;
    } else {
      title = "AChat VR är redo";
      text = "Kör i bakgrunden för samtal och notiser.";
      channel = Notifications.CHANNEL_BACKGROUND;
    }

    Notification.Builder builder = new Notification.Builder(this, channel)
        .setSmallIcon(R.drawable.ic_achat_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(Notifications.openApp(this, 101))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(callActive ? Notification.CATEGORY_CALL : Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    // The stop-streaming action appears only while capturing.
    if (capture.isActive()) {
      builder.addAction(new Notification.Action.Builder(null, "Sluta streama",
          servicePendingIntent(ACTION_STOP_CAPTURE, 102)).build());
    }
    // Quit is hidden during a call, so the notification cannot tear down an ongoing call.
    if (!callActive) {
      builder.addAction(new Notification.Action.Builder(null, "Avsluta AChat VR",
          servicePendingIntent(ACTION_QUIT, 103)).build());
    }
    return builder.build();
  }

  private PendingIntent servicePendingIntent(String action, int requestCode) {
    Intent intent = new Intent(this, AChatVrService.class).setAction(action);
    // Each action has its own request code, so stop and quit stay separate PendingIntents.
    return PendingIntent.getService(this, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void acquireResources() {
    if (resourcesHeld) return;
    // The flag is set before acquiring, so a lock that failed is not retried until the next
    // release.
    resourcesHeld = true;
    try {
      PowerManager power = getSystemService(PowerManager.class);
      if (power != null) {
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AChatVR::Background");
        // Not reference counted, so one release frees the lock however many times it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
      }
    } catch (RuntimeException failure) {
      Log.w(TAG, "Wake lock nekades", failure);
    }
    try {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wifi != null) {
        // Håll Wi-Fi-radion i lågt latensläge för WebRTC-trafiken.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "AChatVR::WebRTC");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
      }
    } catch (RuntimeException failure) {
      Log.w(TAG, "Wi-Fi-lås nekades", failure);
    }
  }

  private void releaseResources() {
    // The audio mode is reset even when no locks are held, because call mode is tracked separately
    // by callModeActive.
    setCallAudioMode(false);
    if (!resourcesHeld) return;
    resourcesHeld = false;
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (RuntimeException ignored) { }
    wakeLock = null;
    try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (RuntimeException ignored) { }
    wifiLock = null;
  }

  private void setCallAudioMode(boolean active) {
    // Returns early when no AudioManager is available or the mode is already as requested.
    if (audioManager == null || callModeActive == active) return;
    callModeActive = active;
    try {
      if (active) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(focusChange -> { })
            .build();
        audioManager.requestAudioFocus(audioFocusRequest);
      } else {
        // Focus is abandoned before the mode returns to normal, which undoes activation in reverse
        // order.
        if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        audioFocusRequest = null;
        audioManager.setMode(AudioManager.MODE_NORMAL);
      }
    } catch (RuntimeException failure) {
      Log.w(TAG, "Kunde inte ändra ljudläge", failure);
    }
  }
}
