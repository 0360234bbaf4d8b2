/*
 * Connects a web page (WebHost) to a native helper executable for one streaming session at a time.
 * start() checks the page's offer message, launches the helper, writes a start line and an offer
 * line to its stdin as JSON, and opens SteamVrActivity. Background threads read the helper's
 * stdout, passing answers, states and logs on to the page through the main thread, and copy its
 * stderr into a bounded in-memory log. A main-thread watchdog polls for the process named by
 * PROCESS and calls stop() once that process has appeared and then vanished. stop() shuts the
 * helper down, sends the session log and filtered logcat to the page, and reports any error as a
 * "closed" message.
 */
package se.velberel.vr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SteamVrLink {
  private static final String TAG = "AChatVR";
  private static final String PROCESS = "se.velberel.vr:steamvr";
  private static final int MAX_SDP = 64 * 1024;
  private static final long WATCH_MS = 2000;
  /**
   * Session ids must be 8 to 64 letters, digits or hyphens. start() drops an offer whose id fails
   * this and sends nothing back.
   */
  private static final Pattern SESSION_ID = Pattern.compile("^[A-Za-z0-9-]{8,64}$");
  private static final Pattern ICE_URL = Pattern.compile("^(stun|turn|turns):[^\\s]{1,200}$", Pattern.CASE_INSENSITIVE);

  private static SteamVrLink instance;

  private final Context app;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The session log is capped at MAX_LOG_LINES. It is locked on itself because note() is called
   * from the main thread and from the helper's reader threads.
   */
  private final ArrayDeque<String> log = new ArrayDeque<>();

  // Stops the session once the SteamVR process has been seen and is gone again.
  private final Runnable watch = new Runnable() {
    @Override
    public void run() {
      // stop() clears sessionId and removes this callback, so a run that is already queued ends
      // here.
      if (sessionId == null) return;
      boolean running = steamVrPid() != 0;
      if (running && !activitySeen) note("SteamVR-processen körs");
      if (running) activitySeen = true;
      // The session ends only after the process was seen and has then disappeared. If it never
      // appears, polling continues every WATCH_MS until stop().
      if (activitySeen && !running) {
        stop("SteamVR avslutades i headsetet.");
        return;
      }
      main.postDelayed(this, WATCH_MS);
    }
  };

  private Process process;
  private OutputStream input;

  private String sessionId;
  private WebHost page;
  private boolean activitySeen;
  private long startedAt;

  /**
   * Creates the shared instance lazily and binds it to the application context, so it is not tied
   * to any one activity.
   */
  static synchronized SteamVrLink get(Context context) {
    if (instance == null) instance = new SteamVrLink(context.getApplicationContext());
    return instance;
  }

  private SteamVrLink(Context app) {
    this.app = app;
  }

  // Starts the native link helper, hands it the offer and opens SteamVrActivity; the watchdog
  // then ends the session when the SteamVR process has gone away.
  void start(String message, WebHost page) {
    // Any earlier session is ended with a null error, so the page gets its log but no "closed"
    // message for it.
    stop(null);
    this.page = page;
    String sessionId;
    JSONObject start;
    JSONObject offer;
    try {
      JSONObject root = new JSONObject(message);
      sessionId = root.optString("sessionId", "");
      JSONObject description = root.getJSONObject("description");
      String sdp = description.optString("sdp", "");
      // On invalid input, start() returns without posting anything, after the previous session has
      // already been stopped.
      if (!SESSION_ID.matcher(sessionId).matches()) return;
      if (!"offer".equals(description.optString("type")) || sdp.isEmpty() || sdp.length() > MAX_SDP) return;

      start = new JSONObject()
        .put("type", "start")
        .put("role", "answer")
        .put("side", "connect")
        .put("ports", new JSONArray().put(9943).put(9944))
        .put("iceServers", cleanIceServers(root.optJSONArray("iceServers")))
        .put("relayOnly", root.optBoolean("relayOnly", false));
      offer = new JSONObject().put("type", "description")
        .put("description", new JSONObject().put("type", "offer").put("sdp", sdp));
    } catch (JSONException e) {
      return;
    }
    // The session becomes visible to the watchdog, stop() and the reader threads only from here,
    // after validation.
    this.sessionId = sessionId;
    synchronized (log) {
      log.clear();
    }
    // startedAt sets how far back sendLog() asks logcat to go.
    startedAt = System.currentTimeMillis();
    note("start: " + start.optJSONArray("iceServers").length() + " ICE-servrar, bara relä: " + start.optBoolean("relayOnly"));

    // The helper ships as an executable in the native library directory.
    File helper = new File(app.getApplicationInfo().nativeLibraryDir, "libachat_link.so");
    if (!helper.canExecute()) {
      note("libachat_link.so saknas eller går inte att köra: " + helper.getAbsolutePath() + " (finns: " + helper.exists() + ")");
      closed(sessionId, "Den här versionen av AChat VR saknar SteamVR-delen. Uppdatera AChat VR.");
      return;
    }
    try {
      process = new ProcessBuilder(helper.getAbsolutePath()).start();
      input = process.getOutputStream();
      // Both readers run before the start and offer lines are written, so the helper's first
      // output is consumed and handled as it arrives.
      drain(process.getErrorStream(), this);
      read(process, sessionId);
      write(start.toString());
      write(offer.toString());
    } catch (Exception e) {
      CrashReporter.record(app, "SteamVR-länken kunde inte startas", e);
      stop("SteamVR-länken kunde inte startas i headsetet.");
      return;
    }

    Intent open = new Intent(app, SteamVrActivity.class);
    open.setAction("se.velberel.vr.STEAMVR");
    open.addCategory("com.oculus.intent.category.VR");
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      app.startActivity(open);
      note("SteamVR-läget startat (SteamVrActivity)");
    } catch (RuntimeException e) {
      note("SteamVR-läget kunde inte startas: " + e);
      CrashReporter.record(app, "SteamVR-läget kunde inte öppnas", e);
      stop("SteamVR-läget kunde inte öppnas i headsetet.");
      return;
    }
    // Reset so the watchdog waits to see the process afresh for this session.
    activitySeen = false;
    main.postDelayed(watch, WATCH_MS);
  }

  /**
   * A null error means the page asked to stop, so no "closed" message is posted. With no active
   * session, stop() still drops the helper and kills any matching process but posts nothing.
   */
  void stop(String error) {
    main.removeCallbacks(watch);
    String sessionId = this.sessionId;
    if (sessionId != null) note("stopp: " + (error == null ? "från sidan" : error));
    // These are cleared before the helper is destroyed. When the reader thread ends, its check
    // process == target and the state handler's session comparison then fail, so stop() does not
    // run twice.
    this.sessionId = null;
    Process process = this.process;
    this.process = null;
    if (process != null) {
      try {
        // Asks the helper to stop over stdin before destroy(). A write failure is ignored because
        // the process is destroyed anyway.
        input.write("{\"type\":\"stop\"}\n".getBytes(StandardCharsets.UTF_8));
        input.flush();
      } catch (Exception ignored) {
      }
      process.destroy();
    }
    input = null;
    if (sessionId != null) sendLog(sessionId, page);
    // Also ends a SteamVR process that is still running.
    killSteamVrProcess();
    if (sessionId != null && error != null) closed(sessionId, error);
  }

  private void note(String what) {
    // Each log line starts with a wall-clock time such as "14:03:07.512".
    String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    synchronized (log) {
      log.addLast(time + " " + what);
      while (log.size() > MAX_LOG_LINES) log.removeFirst();
    }
  }

  private static final int MAX_LOGCAT_LINES = 140;
  /**
   * Both caps keep the oldest lines out: the session log keeps its newest 120 lines and the logcat
   * part its newest 140.
   */
  private static final int MAX_LOG_LINES = 120;
  /** Keeps only lines about the AChat stack, crashes and native library loading. */
  private static final Pattern LOGCAT_KEEP = Pattern.compile(
    "(?i)(alvr|achat|openxr|xrruntime|vrapi|ovr|steamvr|AndroidRuntime|FATAL|se\\.velberel\\.vr|NativeActivity|linker|libc  )");

  /** Sends the session log and the matching logcat lines to the page, from a background thread. */
  private void sendLog(String sessionId, WebHost page) {
    // The session log is copied under the lock so the background thread never iterates the live
    // deque.
    final List<String> lines;
    synchronized (log) {
      lines = new ArrayList<>(log);
    }
    // logcat -T starts two seconds before the session started.
    final long since = Math.max(0, startedAt - 2000);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayDeque<String> androidLog = new ArrayDeque<>();
        try {
          // -d dumps and exits, so the read loop ends. -T takes the "MM-dd HH:mm:ss.SSS" time as
          // its starting point.
          String sinceTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date(since));
          Process dump = new ProcessBuilder("logcat", "-d", "-v", "time", "-T", sinceTime)
            .redirectErrorStream(true).start();
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(dump.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
              if (!LOGCAT_KEEP.matcher(line).find()) continue;
              // Only lines matching LOGCAT_KEEP are kept, each cut to 220 characters.
              if (line.length() > 220) line = line.substring(0, 220);
              androidLog.addLast(line);
              while (androidLog.size() > MAX_LOGCAT_LINES) androidLog.removeFirst();
            }
          }
          dump.destroy();
        } catch (Exception e) {
          androidLog.addLast("logcat kunde inte läsas: " + e);
        }
        try {
          JSONArray array = new JSONArray();
          for (String line : lines) array.put(line);
          array.put("--- logcat (AChat VR) ---");
          for (String line : androidLog) array.put(line);
          final JSONObject message = new JSONObject().put("type", "log").put("sessionId", sessionId).put("lines", array);
          main.post(new Runnable() {
            @Override
            public void run() {
              // Prefers the page captured when stop() ran, then the current page, because a later
              // start() may have replaced it.
              WebHost target = page != null ? page : SteamVrLink.this.page;
              if (target != null) target.postSteamVr(message.toString());
            }
          });
        } catch (JSONException ignored) {
        }
      }
    }, "achat-steamvr-log");
    thread.setDaemon(true);
    thread.start();
  }

  private void write(String line) throws IOException {
    // The helper reads one JSON message per line. The flush hands each line over at once.
    input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    input.flush();
  }

  private void read(final Process target, final String sessionId) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs until the helper closes stdout. Each line is handled on this thread, and handle()
        // hops to the main thread where needed.
        try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(target.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) handle(sessionId, line);
        } catch (Exception ignored) {
        }
        try {
          // waitFor() blocks until the helper exits, so the exit code reaches the log.
          note("achat-link avslutades (kod " + target.waitFor() + ")");
        } catch (InterruptedException ignored) {
        }
        main.post(new Runnable() {
          @Override
          public void run() {
            // Acts only if this helper is still the current one. A newer start() or a stop() has
            // replaced or cleared process otherwise.
            if (process == target) stop("Förbindelsen till datorn bröts.");
          }
        });
      }
    }, "achat-link-out");
    thread.setDaemon(true);
    thread.start();
  }

  /** Relays the helper's stderr into the session log. */
  private static void drain(final InputStream stream, final SteamVrLink owner) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) {
            // Stderr lines longer than 200 characters are cut.
            owner.note("achat-link: " + (line.length() > 200 ? line.substring(0, 200) : line));
          }
        } catch (Exception ignored) {
        }
      }
    }, "achat-link-err");
    thread.setDaemon(true);
    thread.start();
  }

  private void handle(String sessionId, String line) {
    JSONObject message;
    try {
      // Lines that are not JSON objects are dropped.
      message = new JSONObject(line);
    } catch (JSONException e) {
      return;
    }
    String type = message.optString("type");
    try {
      if ("log".equals(type)) {
        note(message.optString("message"));
      } else if ("description".equals(type)) {
        JSONObject answer = message.getJSONObject("description");
        // Forwards only the answer SDP as an "answer" message, tagged with the session id captured
        // when the helper was launched.
        post(new JSONObject().put("type", "answer").put("sessionId", sessionId)
          .put("description", new JSONObject().put("type", "answer").put("sdp", answer.optString("sdp"))));
      } else if ("state".equals(type)) {
        String state = message.optString("state");
        note("läge: " + state);
        post(new JSONObject().put("type", "state").put("sessionId", sessionId).put("state", state));
        // "failed" or "closed" ends the session, but only if that session is still current when
        // the check runs on the main thread.
        if ("failed".equals(state) || "closed".equals(state)) {
          main.post(new Runnable() {
            @Override
            public void run() {
              if (sessionId.equals(SteamVrLink.this.sessionId)) stop("Förbindelsen till datorn bröts.");
            }
          });
        }
      } else if ("error".equals(type)) {
        note("fel: " + message.optString("message"));
        Log.w(TAG, "achat-link: " + message.optString("message"));
      }
    } catch (JSONException ignored) {
    }
  }

  private void closed(String sessionId, String error) {
    try {
      post(new JSONObject().put("type", "closed").put("sessionId", sessionId).put("message", error));
    } catch (JSONException ignored) {
    }
  }

  private void post(final JSONObject message) {
    main.post(new Runnable() {
      @Override
      public void run() {
        // The page is read at delivery time on the main thread, so messages go to whichever page
        // is set then.
        WebHost target = page;
        if (target != null) target.postSteamVr(message.toString());
      }
    });
  }

  private static JSONArray cleanIceServers(JSONArray source) throws JSONException {
    JSONArray output = new JSONArray();
    if (source == null) return output;
    // Keeps at most 8 servers, each with at most 4 URLs that pass ICE_URL. Servers with no valid
    // URL are skipped.
    for (int i = 0; i < source.length() && output.length() < 8; i++) {
      JSONObject value = source.optJSONObject(i);
      if (value == null) continue;
      JSONArray urls = new JSONArray();
      Object raw = value.opt("urls");
      // A single string becomes a one-element array. A missing "urls" becomes the string "null",
      // which fails ICE_URL.
      JSONArray input = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray().put(String.valueOf(raw));
      for (int j = 0; j < input.length() && urls.length() < 4; j++) {
        String url = input.optString(j, "");
        if (ICE_URL.matcher(url).matches()) urls.put(url);
      }
      if (urls.length() == 0) continue;
      output.put(new JSONObject().put("urls", urls)
        .put("username", limit(value.optString("username", ""), 512))
        .put("credential", limit(value.optString("credential", ""), 512)));
    }
    return output;
  }

  private static String limit(String value, int length) {
    return value.length() > length ? value.substring(0, length) : value;
  }

  private int steamVrPid() {
    ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    // Returns 0, meaning not running, when the service or the process list is unavailable or no
    // entry matches PROCESS.
    List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
    if (processes == null) return 0;
    for (ActivityManager.RunningAppProcessInfo info : processes) {
      if (PROCESS.equals(info.processName)) return info.pid;
    }
    return 0;
  }

  private void killSteamVrProcess() {
    int pid = steamVrPid();
    // Kills only the process found by PROCESS name, if any.
    if (pid != 0) android.os.Process.killProcess(pid);
  }
}
