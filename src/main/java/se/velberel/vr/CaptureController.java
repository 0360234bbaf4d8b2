/*
 * Singleton that runs at most one capture stream for a hosted web page and sends the results back
 * to it as prefixed text messages. Page commands arrive in onPageMessage, and a start command
 * opens a chooser whose result comes back through startScreen or startCamera. Frames from a
 * virtual display or a camera go either into a hardware H.264 encoder or into an ImageReader whose
 * images are JPEG-encoded on a worker HandlerThread; optional playback audio is read on its own
 * thread. State is shared across the main, worker and audio threads, and stop and failCamera run
 * teardown on the main thread through cleanup so a later start begins from empty fields.
 */
package se.velberel.vr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Styr skärm- och kamerainspelning (MediaProjection/Camera2), systemljud via
 * AudioPlaybackCapture samt H.264- eller JPEG-kodning, och skickar resultatet till webbsidan.
 */
public final class CaptureController {
    private static final String TAG = "AChatVR";
    private static final int MODE_NONE = 0;
    private static final int MODE_SCREEN = 1;
    private static final int MODE_CAMERA = 2;
    /**
     * Together with AUDIO_CHUNK_BYTES this sets the audio message size: 48,000 mono 16-bit samples
     * per second is 96,000 bytes, so a 1,920-byte chunk holds 960 samples, or 20 ms.
     */
    private static final int SAMPLE_RATE = 48_000;
    private static final int AUDIO_CHUNK_BYTES = 1_920;
    /**
     * Upper bound on JPEG frames posted to the page but not yet acknowledged with "ack";
     * handleImage uses it together with a 700 ms timeout.
     */
    private static final int MAX_JPEG_IN_FLIGHT = 2;

    /**
     * Created eagerly when the class loads, so get() needs no locking.
     */
    private static final CaptureController INSTANCE = new CaptureController();

    public static CaptureController get() {
        return INSTANCE;
    }

    /**
     * Handler for the main looper; stop, failCamera and the camera start status hop onto it so
     * that mode changes and teardown are serialized there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameEncoder encoder = new FrameEncoder();
    private Context app;
    private HandlerThread worker;
    private Handler workerHandler;

    /**
     * Volatile because the worker thread, the audio thread and encoder callbacks read it through
     * isActive.
     */
    private volatile int mode = MODE_NONE;
    /**
     * True from a page start request until the chooser reports a result, a cancel or an error.
     * While it is set, stop still reports "stopped", and H.264 frames are forwarded before mode
     * changes.
     */
    private boolean requestPending;

    // Kvaliteten fastställs vid start, inte per bild.
    private int fps;
    private int quality;
    private int width;
    private int height;
    /**
     * Reported to the page in the "started" status. applyQuality and cleanup reset it to "jpeg",
     * and it becomes "h264" only when a hardware encoder is actually created.
     */
    private String videoCodec = "jpeg";
    private boolean wantH264;
    /**
     * Zero means no preference, and the device defaults in screenWidth and applyQuality apply
     * instead.
     */
    private int requestedWidth;
    private int requestedHeight;
    private int requestedFps;
    private HwVideoEncoder videoEncoder;

    /**
     * Unacknowledged JPEG count, time of the last sent frame and time the in-flight window opened,
     * all in uptime milliseconds.
     */
    private volatile int framesInFlight;
    private volatile long lastFrameAt;
    private volatile long inFlightSince;

    private MediaProjection projection;
    private MediaProjection.Callback projectionCallback;
    private VirtualDisplay display;
    private ImageReader reader;

    private CameraDevice camera;
    private CameraCaptureSession cameraSession;

    private AudioRecord audioRecord;
    /**
     * Also the stop condition for the audio thread's loop, so clearing it ends that thread after
     * its current read.
     */
    private volatile boolean audioActive;
    private Thread audioThread;

    private CaptureController() {}

    public boolean isActive() {
        return mode != MODE_NONE;
    }

    public boolean isScreenActive() {
        return mode == MODE_SCREEN;
    }

    public boolean isCameraActive() {
        return mode == MODE_CAMERA;
    }

    public boolean isAudioActive() {
        return audioActive;
    }

    /**
     * Runs the page's text commands. "ack" lowers the in-flight count but not below zero, "kf"
     * asks the hardware encoder for a keyframe, "stop" ends the stream, and "start:" is followed
     * by a JSON request. Other actions are ignored.
     */
    void onPageMessage(Context context, String action) {
        if (action == null) return;
        app = context.getApplicationContext();

        if ("ack".equals(action)) {
            if (framesInFlight > 0) framesInFlight--;
        } else if ("kf".equals(action)) {
            HwVideoEncoder current = videoEncoder;
            if (current != null) current.requestKeyFrame();
        } else if ("stop".equals(action)) {
            stop("Stoppad i AChat");
        } else if (action.startsWith("start:")) {
            // The request fields are reset before parsing so that a malformed or partial JSON body
            // leaves no values from an earlier request behind.
            boolean audio = false;
            wantH264 = false;
            requestedWidth = 0;
            requestedHeight = 0;
            requestedFps = 0;
            try {
                JSONObject request = new JSONObject(action.substring("start:".length()));
                audio = request.optBoolean("audio", false);
                JSONArray codecs = request.optJSONArray("codecs");
                // H.264 is chosen if any entry in the codecs array equals "h264"; order and other
                // entries make no difference.
                for (int i = 0; codecs != null && i < codecs.length(); i++) {
                    if ("h264".equals(codecs.optString(i))) wantH264 = true;
                }
                requestedWidth = request.optInt("width", 0);
                requestedHeight = request.optInt("height", 0);
                requestedFps = request.optInt("fps", 0);
            } catch (Exception ignored) {
                // Ogiltig JSON: starta med standardvärden.
            }
            // Only one stream can run, so an active one is stopped and reported before the new
            // request is marked pending.
            if (isActive()) stop("Ersatt av ny stream");
            requestPending = true;
            // Without a live activity the chooser cannot be shown, so the request fails at once
            // and reportError clears the pending flag again.
            MainActivity activity = WebHost.get(app).host();
            if (activity == null || activity.isFinishing()) {
                reportError("Öppna AChat VR-panelen för att starta en stream.");
                return;
            }
            activity.showCaptureChooser(audio);
        }
    }

    /**
     * Both reporters clear requestPending so that a later stop does not send a second, "stopped"
     * status for a request that never started.
     */
    void reportCancelled() {
        requestPending = false;
        sendStatus("cancelled", null);
    }

    void reportError(String message) {
        requestPending = false;
        sendStatus("error", message);
    }

    /**
     * Sends an "s:"-prefixed JSON status. Nothing is sent if no context has been stored yet, and
     * JSON or posting failures are swallowed.
     */
    private void sendStatus(String type, String message) {
        if (app == null) return;
        try {
            JSONObject status = new JSONObject();
            status.put("type", type);
            if (message != null) status.put("message", message);
            // Only a "started" status carries the stream details, read from the fields that the
            // start path has just set.
            if ("started".equals(type)) {
                status.put("source", mode == MODE_CAMERA ? "camera" : "screen");
                status.put("width", width);
                status.put("height", height);
                status.put("fps", fps);
                status.put("audio", audioActive);
                status.put("video", videoCodec);
            }
            WebHost.get(app).postToPage("s:" + status);
        } catch (Exception ignored) {}
    }

    /**
     * The worker thread is created once and reused for later streams, because cleanup does not
     * quit it.
     */
    private void ensureWorker() {
        if (worker != null) return;
        worker = new HandlerThread("achat-vr-capture");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    /**
     * Must run before startHardwareEncoder because the encoder's bitrate and frame rate read fps.
     * It also resets the pacing state that handleImage relies on.
     */
    private void applyQuality() {
        // En begärd takt begränsas till intervallet 10..captureFps.
        int maxFps = DeviceInfo.captureFps();
        // If captureFps returned 30, a request of 5 would give 10, a request of 60 would give 30,
        // and no request would give 30.
        fps = requestedFps > 0
                ? Math.max(10, Math.min(maxFps, requestedFps))
                : maxFps;
        quality = DeviceInfo.jpegQuality();
        videoCodec = "jpeg";
        framesInFlight = 0;
        lastFrameAt = 0;
    }

    /** Bredden för skärminspelningen, begränsad av enhetens maxbredd och den begärda storleken. */
    private int screenWidth() {
        // If the cap were 1920 and the page asked for height 720 only, w starts at 1920, the 16:9
        // limit gives 720*16/9 = 1280, and the clamp to 640..1920 keeps 1280.
        int cap = DeviceInfo.captureMaxWidth();
        int w = requestedWidth > 0 ? requestedWidth : cap;
        if (requestedHeight > 0) {
            // Begränsa bredden till 16:9 av den begärda höjden.
            w = Math.min(w, requestedHeight * 16 / 9);
        }
        w = Math.max(640, Math.min(cap, w));
        // Clearing the low four bits rounds down, so 1000 becomes 992 and 1280 stays as it is.
        return w & ~15;   // avrunda nedåt till en multipel av 16
    }

    /**
     * Startar H.264-hårdvarukodning om sidan begärt det.
     * Annars, eller om kodaren inte kunde skapas, returneras null.
     */
    private HwVideoEncoder startHardwareEncoder(int w, int h) {
        // Also returns null when the page did not list h264. In both cases callers fall back to an
        // ImageReader and JPEG.
        if (!wantH264) return null;
        int bitrate = DeviceInfo.streamBitrate(w, h, fps);
        HwVideoEncoder enc = HwVideoEncoder.create(w, h, fps, bitrate, workerHandler,
                new HwVideoEncoder.Sink() {
                    @Override
                    public void onFrame(byte[] au, boolean keyframe, long ptsUs) {
                        // Output is dropped once the stream has been stopped, unless a new request
                        // is pending. Messages have the form "v:k:<pts>:<base64>" for keyframes
                        // and "v:d:..." for other access units.
                        if (!isActive() && !requestPending) return;
                        WebHost.get(app).postToPage(
                                "v:" + (keyframe ? "k" : "d") + ":" + ptsUs + ":"
                                        + Base64.encodeToString(au, Base64.NO_WRAP));
                    }

                    @Override
                    public void onError(String message) {
                        // An encoder failure ends the whole stream; stop moves itself to the main
                        // thread if the callback runs elsewhere.
                        stop(message);
                    }
                });
        if (enc != null) {
            videoEncoder = enc;
            videoCodec = "h264";
        }
        return enc;
    }

    // === Skärm ======================================================================

    void startScreen(Context context, int resultCode, Intent data, boolean withAppAudio) {
        app = context.getApplicationContext();
        // The chooser has answered, so the request is no longer pending whatever happens next. A
        // null Intent means no projection grant came back.
        requestPending = false;
        if (data == null) {
            reportError("Skärminspelningen godkändes inte.");
            return;
        }

        // Ett fel från systemet rapporteras till sidan i stället för att krascha appen.
        try {
            MediaProjectionManager pm = app.getSystemService(MediaProjectionManager.class);
            // A missing MediaProjectionManager is treated the same as a refused grant.
            projection = pm != null ? pm.getMediaProjection(resultCode, data) : null;
        } catch (RuntimeException error) {
            Log.e(TAG, "getMediaProjection misslyckades", error);
            projection = null;
        }
        if (projection == null) {
            reportError("Headsetet gav ingen skärminspelning. Uppdatera Horizon OS och försök igen.");
            AChatVrService.refresh(app);
            return;
        }
        // If the system ends the projection, the stream is stopped. The callback is registered on
        // the main handler so it runs where stop does its work.
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop("Headsetet avslutade skärminspelningen");
            }
        };
        projection.registerCallback(projectionCallback, main);

        // Order matters: the worker handler must exist for the encoder, the reader listener and
        // the virtual display, and fps must be set before the encoder is created.
        ensureWorker();
        applyQuality();

        width = screenWidth();
        // The cast binds as (width*9/16) & ~1. For example, 1280 gives 720 and 992 gives 558, so
        // the height is always even.
        height = width * 9 / 16 & ~1;
        Surface target;
        try {
            HwVideoEncoder enc = startHardwareEncoder(width, height);
            if (enc != null) {
                target = enc.surface();
            } else {
                // JPEG-fallbacken använder mindre storlek och lägre takt.
                width = Math.min(width, DeviceInfo.jpegMaxWidth());
                height = width * 9 / 16 & ~1;
                fps = Math.min(fps, DeviceInfo.jpegFps());
                // Three buffers let the display keep drawing while one image is being encoded;
                // handleImage always closes the image it acquires.
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
                reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader source) {
                        handleImage(source, false);
                    }
                }, workerHandler);
                target = reader.getSurface();
            }
            // The virtual display mirrors the screen into whichever surface was chosen. Any
            // failure here, or in building the encoder or reader, is turned into an error status
            // after cleanup.
            display = projection.createVirtualDisplay(
                    "AChatVR", width, height, 320, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    target, null, workerHandler);
        } catch (RuntimeException e) {
            Log.e(TAG, "Kunde inte skapa virtuell skärm", e);
            cleanup();
            reportError("Headsetet kunde inte starta skärminspelningen.");
            AChatVrService.refresh(app);
            return;
        }
        // Mode is set only after the display exists, so a failure above reports "error" and not
        // "stopped".
        mode = MODE_SCREEN;

        // Audio starts before the status is sent so that the "audio" field shows whether capture
        // really began.
        if (withAppAudio) startSystemAudio();
        sendStatus("started", null);
        // Begär en nyckelbild direkt efter start.
        HwVideoEncoder enc = videoEncoder;
        if (enc != null) enc.requestKeyFrame();
        AChatVrService.refresh(app);
    }

    private void startSystemAudio() {
        // Without microphone permission the stream goes on silently; the page learns this only
        // from audio being false in the started status.
        if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Captures media, game and unknown-usage playback and excludes this app's own uid, so
            // audio the app itself plays is not captured again.
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .excludeUid(android.os.Process.myUid())
                            .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build();
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // For example, if the minimum were 3,840 bytes, the buffer would be max(7,680, 7,680)
            // = 7,680, which holds four 20 ms chunks.
            audioRecord = new AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(minimum * 2, AUDIO_CHUNK_BYTES * 4))
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
            audioRecord.startRecording();
        } catch (Exception e) {
            // Skärmbilden fortsätter utan systemljud.
            Log.w(TAG, "Systemljud kunde inte fångas", e);
            releaseAudio();
            return;
        }
        audioActive = true;
        // The thread keeps its own reference so that it can tell when releaseAudio has cleared or
        // replaced audioRecord.
        final AudioRecord record = audioRecord;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[AUDIO_CHUNK_BYTES];
                // The loop ends once audio is switched off or audioRecord no longer refers to this
                // recorder.
                while (audioActive && record == audioRecord) {
                    int read = 0;
                    while (read < buffer.length && audioActive) {
                        int n = record.read(buffer, read, buffer.length - read);
                        // A zero or negative read stops filling early, so a chunk can be shorter
                        // than 1,920 bytes.
                        if (n <= 0) break;
                        read += n;
                    }
                    // When nothing was read the thread sleeps 10 ms instead of spinning, then
                    // tries again.
                    if (read <= 0) {
                        SystemClock.sleep(10);
                        continue;
                    }
                    // Only the bytes read are encoded, as an "a:"-prefixed Base64 PCM message.
                    WebHost.get(app).postToPage("a:" + Base64.encodeToString(buffer, 0, read,
                            Base64.NO_WRAP));
                }
            }
        }, "achat-vr-audio");
        audioThread.start();
    }

    // === Kamera =====================================================================

    void startCamera(Context context) {
        app = context.getApplicationContext();
        requestPending = false;
        CameraManager cm = app.getSystemService(CameraManager.class);
        // On a device where findPassthroughCamera refuses ordinary cameras, this path ends in the
        // error below.
        String cameraId = cm == null ? null : findPassthroughCamera(cm);
        if (cameraId == null) {
            reportError("Hittade ingen passthrough-kamera. Den kräver Quest 3/3S med Horizon OS v74 eller senare.");
            return;
        }
        ensureWorker();
        applyQuality();

        // The size is read before the encoder or reader is built, because both need the final
        // width and height.
        Size size = chooseCameraSize(cm, cameraId);
        width = size.getWidth();
        height = size.getHeight();
        if (startHardwareEncoder(width, height) == null) {
            fps = Math.min(fps, DeviceInfo.jpegFps());
            // YUV images match the output sizes chooseCameraSize looked up, and handleImage
            // encodes them with the YUV path.
            reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader source) {
                    handleImage(source, true);
                }
            }, workerHandler);
        }

        try {
            // All three callbacks run on the worker thread. onOpened stores the device and goes
            // straight on to building the session.
            cm.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    createCameraSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // The device is closed here because onOpened may never have stored it in
                    // camera for cleanup to close. Before the session starts, the page gets an
                    // error rather than nothing.
                    device.close();
                    failCamera("Kameran kopplades från");
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    // The device is closed here for the same reason as in onDisconnected, then the
                    // failure is reported on the main thread.
                    device.close();
                    failCamera("Kameran kunde inte öppnas (fel " + error + ").");
                }
            }, workerHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "openCamera misslyckades", e);
            failCamera("Kameran kunde inte öppnas. Kontrollera att AChat VR får använda headsetets kamera.");
        }
    }

    /**
     * Runs on the worker thread from onOpened. The session has exactly one output, the encoder
     * input surface when one exists and otherwise the reader's surface.
     */
    private void createCameraSession() {
        CameraDevice device = camera;
        HwVideoEncoder enc = videoEncoder;
        ImageReader source = reader;
        // Returns quietly if there is no device or no output, for example after cleanup has
        // already cleared them.
        if (device == null || (source == null && enc == null)) return;
        try {
            final Surface surface = enc != null ? enc.surface() : source.getSurface();
            device.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    cameraSession = session;
                    try {
                        CaptureRequest.Builder request =
                                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(surface);
                        // A repeating preview request keeps frames flowing into the surface until
                        // the session is closed. Capture results are not used, so no listener is
                        // given.
                        session.setRepeatingRequest(request.build(), null, workerHandler);
                    } catch (CameraAccessException | RuntimeException e) {
                        failCamera("Kameran kunde inte starta bildflödet.");
                        return;
                    }
                    // Mode and status are changed on the main thread, like stop and failCamera, so
                    // the order against a concurrent teardown stays fixed.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            mode = MODE_CAMERA;
                            sendStatus("started", null);
                            if (videoEncoder != null) videoEncoder.requestKeyFrame();
                            AChatVrService.refresh(app);
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    failCamera("Kameran kunde inte konfigureras.");
                }
            }, workerHandler);
        } catch (CameraAccessException | RuntimeException e) {
            failCamera("Kameran kunde inte konfigureras.");
        }
    }

    /**
     * Chooses the report from the state before cleanup: a stream that had reached MODE_CAMERA gets
     * "stopped", and one still starting gets "error".
     */
    private void failCamera(final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                boolean started = isActive();
                cleanup();
                if (started) sendStatus("stopped", message);
                else reportError(message);
                AChatVrService.refresh(app);
            }
        });
    }

    // === Bildutgång =================================================================

    /**
     * Letar upp headsetets passthrough-kamera via Metas kamerametadata. En passthrough-kamera
     * med position 0 (eller utan position) föredras. Utanför Quest används annars en bak- eller
     * extern kamera, och i sista hand den första kameran i listan.
     */
    private static String findPassthroughCamera(CameraManager cm) {
        // Vendor-specific characteristic keys are read through safeGet, so a device that does not
        // define them yields null instead of an exception.
        final CameraCharacteristics.Key<Byte> CAMERA_SOURCE =
                new CameraCharacteristics.Key<>("com.meta.extra_metadata.camera_source", Byte.class);
        final CameraCharacteristics.Key<Byte> CAMERA_POSITION =
                new CameraCharacteristics.Key<>("com.meta.extra_metadata.position", Byte.class);

        String fallbackAny = null;
        String passthrough = null;
        String external = null;
        try {
            for (String id : cm.getCameraIdList()) {
                // The first listed id is remembered as the last-resort fallback.
                if (fallbackAny == null) fallbackAny = id;
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Byte source = safeGet(cc, CAMERA_SOURCE);
                Byte position = safeGet(cc, CAMERA_POSITION);
                // A match with a null or zero position returns at once; a match at another
                // position is kept only if none came before it.
                if (source != null && source == (byte) 0) {
                    if (position == null || position == (byte) 0) return id;
                    if (passthrough == null) passthrough = id;
                }
                // The first back-facing or external lens is kept as the non-passthrough choice.
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (external == null && facing != null
                        && (facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                        || facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    external = id;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.w(TAG, "Kunde inte lista kameror", e);
        }
        // A listing failure part way through still uses whatever candidates were found before it.
        if (passthrough != null) return passthrough;
        // På Quest godtas bara passthrough-kameran; på andra enheter duger en vanlig kamera.
        if (DeviceInfo.isQuest()) return null;
        return external != null ? external : fallbackAny;
    }

    private static Byte safeGet(CameraCharacteristics cc, CameraCharacteristics.Key<Byte> key) {
        try {
            return cc.get(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Asks for the YUV output size list and chooses 1280x960 if it is listed, otherwise the
     * largest area whose width is at most 1280, and otherwise the first size listed.
     */
    private static Size chooseCameraSize(CameraManager cm, String cameraId) {
        Size preferred = new Size(1280, 960);
        try {
            CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes == null || sizes.length == 0) return preferred;
            Size best = null;
            for (Size size : sizes) {
                if (size.getWidth() == preferred.getWidth() && size.getHeight() == preferred.getHeight()) {
                    return size;
                }
                // For example, with sizes 1920x1080, 1280x720 and 640x480 the first is too wide
                // and 1280x720 beats 640x480 on area, so 1280x720 is used.
                if (size.getWidth() <= preferred.getWidth()
                        && (best == null || size.getWidth() * size.getHeight()
                                > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
            return best != null ? best : sizes[0];
        } catch (CameraAccessException | RuntimeException e) {
            // Any lookup failure falls back to the preferred size without checking it against the
            // camera.
            return preferred;
        }
    }

    /**
     * Runs on the worker thread for each available image. The yuv flag chooses the encoder path
     * for camera or screen images.
     */
    private void handleImage(ImageReader source, boolean yuv) {
        Image image = null;
        try {
            // Taking the latest image discards older queued ones, so a slow encode skips frames
            // instead of falling further behind.
            image = source.acquireLatestImage();
            if (image == null) return;
            long now = SystemClock.uptimeMillis();
            // Hoppa över bilden om för många bilder väntar på kvittens (högst 700 ms)
            // eller om den inställda takten skulle överskridas.
            if (framesInFlight >= MAX_JPEG_IN_FLIGHT && now - inFlightSince < 700) return;
            // Integer division sets the interval: at 15 fps it is 1000/15 = 66 ms, and Math.max
            // protects against fps being zero.
            if (now - lastFrameAt < 1000 / Math.max(1, fps)) return;
            String encoded = yuv ? encoder.encodeYuv(image, quality) : encoder.encodeRgba(image, quality);
            lastFrameAt = now;
            inFlightSince = now;
            // Efter timeout räknas äldre okvitterade bilder som tappade.
            framesInFlight = framesInFlight < MAX_JPEG_IN_FLIGHT ? framesInFlight + 1 : 1;
            // Message format is "f:<width>:<height>:<encoded>", using the image's own dimensions.
            WebHost.get(app).postToPage("f:" + image.getWidth() + ":" + image.getHeight() + ":" + encoded);
        } catch (Throwable e) {
            Log.w(TAG, "Bildruta kunde inte kodas", e);
        } finally {
            // Closing the image returns its buffer to the reader; without it the three slots would
            // fill and no further images could be acquired.
            if (image != null) image.close();
        }
    }

    // === Stopp =======================================================================

    public void stop(final String reason) {
        // Calls from other threads are reposted to the main thread so that teardown never runs on
        // two threads at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    stop(reason);
                }
            });
            return;
        }
        // Read before cleanup, which resets mode. A stop with nothing active and nothing pending
        // tears down silently.
        boolean active = isActive() || requestPending;
        requestPending = false;
        cleanup();
        if (active) {
            sendStatus("stopped", reason);
            if (app != null) AChatVrService.refresh(app);
        }
    }

    private void cleanup() {
        // Mode is cleared first, so isActive turns false for callbacks and for the audio loop
        // while resources are released.
        mode = MODE_NONE;
        releaseAudio();
        if (cameraSession != null) {
            try { cameraSession.close(); } catch (RuntimeException ignored) {}
            cameraSession = null;
        }
        if (camera != null) {
            try { camera.close(); } catch (RuntimeException ignored) {}
            camera = null;
        }
        if (display != null) {
            try { display.release(); } catch (RuntimeException ignored) {}
            display = null;
        }
        if (videoEncoder != null) {
            // The reference is cleared at once so that new callers see no encoder, and the release
            // is queued on the worker, where the encoder's callbacks run.
            final HwVideoEncoder old = videoEncoder;
            videoEncoder = null;
            if (workerHandler != null) {
                workerHandler.post(new Runnable() { public void run() { old.release(); } });
            } else {
                old.release();
            }
        }
        videoCodec = "jpeg";
        if (projection != null) {
            try {
                // The callback is removed before stop so that this teardown does not get a second
                // stop call through onStop.
                if (projectionCallback != null) projection.unregisterCallback(projectionCallback);
                projection.stop();
            } catch (RuntimeException ignored) {}
            projection = null;
            projectionCallback = null;
        }
        if (reader != null) {
            final ImageReader old = reader;
            reader = null;
            // Stäng läsaren och frigör kodaren på arbetstråden, efter redan köade bilder.
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try { old.close(); } catch (RuntimeException ignored) {}
                        encoder.release();
                    }
                });
            } else {
                old.close();
            }
        }
        // Reset after the reader is handed off, so the next start begins with no unacknowledged
        // frames.
        framesInFlight = 0;
    }

    /**
     * Clearing audioActive and audioRecord ends the audio thread's loop. The thread is not joined,
     * so a read already running finishes against the stopped recorder.
     */
    private void releaseAudio() {
        audioActive = false;
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            try { record.stop(); } catch (RuntimeException ignored) {}
            // Release runs even when stop throws, because that exception is caught on the line
            // above.
            record.release();
        }
        audioThread = null;
    }
}
