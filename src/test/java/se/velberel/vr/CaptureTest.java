/*
 * Drives the capture path end to end under Robolectric. The page's messages travel over a web
 * message port, through the source chooser, the consent or permission step and the foreground
 * service. The tests then check the status and frame messages that come back to the page. Shadow
 * classes supply the device behaviour a test needs: an encoder with an input surface, a reader
 * that returns a given image, a service that refuses one foreground type, and a camera whose
 * session never configures. The two encoders are also checked directly with hand-built Image
 * objects whose planes have padded strides.
 */
package se.velberel.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Surface;
import android.webkit.WebMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CaptureTest extends AppHarness {
  /**
   * The page's end of the message port, made on the first send() and kept for the rest of the
   * test.
   */
  RoboWebMessagePort page;

  /** An encoder that gives a Surface, as a device's does; Robolectric's gives none. */
  @Implements(MediaCodec.class)
  public static class SurfaceCodec extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
      // Texture name 0 is enough, since the surface only has to be non-null for
      // HwVideoEncoder.create to go on.
      return new Surface(new SurfaceTexture(0));
    }
  }

  /** A reader that hands out the frames that a test gives it. */
  @Implements(ImageReader.class)
  public static class FrameReader extends ShadowImageReader {
    /**
     * Static, so every FrameReader shares it and the value stays from one test to the next. Each
     * acquireLatestImage call returns the same image.
     */
    static Image next;

    @Implementation
    protected Image acquireLatestImage() {
      return next;
    }
  }

  /** The page's side: portReady, then the port that WebHost posts. */
  void send(String message) throws Exception {
    // portReady makes WebHost post a port. The page's end is the port connected to the first port
    // of the newest created pair.
    if (page == null) {
      call("AChatVR", "portReady");
      List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
      page = ports.get(ports.size() - 1)[0].getConnectedPort();
    }
    page.postMessage(new WebMessage(message));
    // Pumping runs the app's replies on the main looper before the test reads them.
    pump();
  }

  List<String> received(String prefix) {
    List<String> messages = new ArrayList<>();
    // Order is kept. Statuses start with "s:", and the 64x48 JPEG frames in these tests start with
    // "f:64:48:".
    for (String message : page.getReceivedMessages()) if (message.startsWith(prefix)) messages.add(message);
    return messages;
  }

  JSONObject awaitStatus(String type) throws Exception {
    await(() -> received("s:").stream().anyMatch(s -> s.contains("\"type\":\"" + type + "\"")));
    List<String> statuses = received("s:");
    // Returns the newest status without its two-character prefix. That is the awaited type only if
    // no other status came after it.
    return new JSONObject(statuses.get(statuses.size() - 1).substring(2));
  }

  AlertDialog chooser() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Vad vill du streama?", shadowOf(dialog).getTitle().toString());
    return dialog;
  }

  @Test
  public void theHeadsetViewGoesThroughConsentAndTheServiceToTheScreenCapture() throws Exception {
    send("start:{\"audio\":false}");
    AlertDialog dialog = chooser();
    // The chooser offers a single item in this test, which sets up no camera.
    assertEquals(1, shadowOf(dialog).getItems().length);
    shadowOf(dialog).clickOnItem(0);
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Granting consent makes the app start the service with the projection action, which the next
    // line checks.
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
    assertEquals(AChatVrService.ACTION_START_PROJECTION, shadowOf(app).peekNextStartedService().getAction());
    deliver(null);
    // Robolectric gives no media projection, so the stream ends in an error there.
    assertEquals("Headsetet gav ingen skärminspelning. Uppdatera Horizon OS och försök igen.",
        awaitStatus("error").getString("message"));
  }

  /** A headset that refuses the microphone type to a service in the background, as Android 14 does. */
  @Implements(Service.class)
  public static class NoBackgroundMicrophone extends ShadowService {
    @Implementation
    protected void startForeground(int id, Notification notification, int types) throws Exception {
      // Throws whenever the requested types include the 0x80 bit, the one the message names; other
      // types pass through.
      if ((types & 0x80) != 0) throw new SecurityException("microphone");
      super.startForeground(id, notification, types);
    }
  }

  @Test
  @Config(shadows = NoBackgroundMicrophone.class)
  public void aRefusedProjectionTypeSkipsTheCaptureThoughTheServiceStays() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    AChatVrService.setCallActive(app, true, "Samtal");
    send("start:{}");
    shadowOf(chooser()).clickOnItem(0);
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
    // Two start intents are waiting. The inner deliver creates the service with the first one, and
    // the outer one hands the second to the same service.
    ServiceController<AChatVrService> service = deliver(deliver(null));
    assertEquals("Headsetet tillät inte skärminspelning i bakgrunden.", awaitStatus("error").getString("message"));
    // The service is still in the foreground after the refused request, with 0x200 as its type.
    assertEquals(0x200, service.get().getForegroundServiceType());
  }

  @Test
  public void aCancelledChooserOrAStopWhileWaitingTellsThePage() throws Exception {
    send("start:{}");
    // The cancel must be pumped before the cancelled status can be seen.
    chooser().cancel();
    pump();
    awaitStatus("cancelled");
    send("start:{}");
    // A stop sent while the chooser is still open is answered with a stopped status.
    send("stop");
    awaitStatus("stopped");
  }

  void headsetWithCamera(Size... sizes) {
    // Oculus as maker and a model containing "Quest 3" make DeviceInfo.isQuest true and pass the
    // model check in supportsPassthroughCamera.
    ShadowBuild.setManufacturer("Oculus");
    ShadowBuild.setModel("Quest 3");
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    // The camera gets this vendor key with the value 0 and a stream map of the given YUV_420_888
    // sizes, and it is added under the id "50".
    shadowOf(camera).set(new CameraCharacteristics.Key<>("com.meta.extra_metadata.camera_source", Byte.class), (byte) 0);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
    shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("50", camera);
  }

  JSONObject startCamera(String request) throws Exception {
    send("start:" + request);
    // Item 1 of the chooser picks the camera.
    shadowOf(chooser()).clickOnItem(1);
    return awaitStatus("started");
  }

  @Test
  public void thePassthroughCameraStreamsAtTheChosenSizeOnceAllowed() throws Exception {
    headsetWithCamera(new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    send("start:{}");
    shadowOf(chooser()).clickOnItem(1);
    // -1 is a denied result, so this first attempt ends in the permission error before any
    // permission is granted.
    activity.onRequestPermissionsResult(4106, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
    assertTrue(awaitStatus("error").getString("message").startsWith("Kamerabehörighet nekades"));

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "horizonos.permission.HEADSET_CAMERA");
    // Of 1920x1080, 1280x720 and 640x480, the test expects 1280x720, and a request for 5 fps is
    // reported as 10 for JPEG.
    JSONObject started = startCamera("{\"fps\":5}");
    assertEquals("camera", started.getString("source"));
    assertEquals(1280, started.getInt("width"));
    assertEquals(720, started.getInt("height"));
    assertEquals(10, started.getInt("fps"));
    assertEquals("jpeg", started.getString("video"));

    ServiceController<AChatVrService> service = deliver(null);
    // With the camera stream, the service runs in the foreground with type 0x40.
    assertEquals(0x40, service.get().getForegroundServiceType());
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Streamar passthrough-kameran", title(shown));
    assertEquals("Sluta streama", shown.actions[0].title.toString());
    // The notification's stop action goes back to the service as its second start command, which
    // ends the stream.
    service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertEquals("Stoppad från notisen", awaitStatus("stopped").getString("message"));
  }

  /** A camera whose capture session is never configured, as when it disconnects right after opening. */
  @Implements(CameraDeviceImpl.class)
  public static class UnconfiguredCamera extends ShadowCameraDeviceImpl {
    /**
     * No session callback is ever called, so the disconnect the test triggers is the only event
     * that follows the open.
     */
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) { }
  }

  @Test
  @Config(shadows = UnconfiguredCamera.class)
  public void aCameraThatDisconnectsBeforeItsSessionTellsThePage() throws Exception {
    headsetWithCamera(new Size(1280, 960));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "horizonos.permission.HEADSET_CAMERA");
    send("start:{}");
    shadowOf(chooser()).clickOnItem(1);
    shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
    assertEquals("Kameran kopplades från", awaitStatus("error").getString("message"));
  }

  @Test
  public void anExactPreferredSizeWinsAndJpegRunsAtItsOwnRate() throws Exception {
    headsetWithCamera(new Size(1920, 1080), new Size(1280, 960));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "horizonos.permission.HEADSET_CAMERA");
    JSONObject started = startCamera("{\"fps\":60,\"codecs\":[\"h264\"]}");
    // The exact size 1280x960 is picked over 1920x1080. No encoder is registered in this test, and
    // 60 fps is reported as 15, the value of DeviceInfo.jpegFps.
    assertEquals(960, started.getInt("height"));
    assertEquals(15, started.getInt("fps"));
  }

  @Test
  @Config(shadows = SurfaceCodec.class)
  public void h264StreamsAtTheCappedRateWithItsFramesSentAsTheyCome() throws Exception {
    // Registers a 64x64 AVC encoder that copies each input buffer to its output; together with
    // SurfaceCodec it also yields an input surface.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    headsetWithCamera(new Size(1280, 960));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "horizonos.permission.HEADSET_CAMERA");
    JSONObject started = startCamera("{\"fps\":60,\"codecs\":[\"vp8\",\"h264\"]}");
    // h264 is picked although vp8 is listed first, and 60 fps is capped to 30, the value of
    // DeviceInfo.captureFps.
    assertEquals("h264", started.getString("video"));
    assertEquals(30, started.getInt("fps"));
  }

  @Test
  @Config(shadows = SurfaceCodec.class)
  public void theEncoderPutsTheCodecConfigBeforeEachKeyFrame() {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    List<String> frames = new ArrayList<>();
    HwVideoEncoder encoder = HwVideoEncoder.create(1280, 720, 30, 4_000_000, new Handler(Looper.getMainLooper()),
        new HwVideoEncoder.Sink() {
          public void onFrame(byte[] au, boolean keyframe, long ptsUs) {
            frames.add(keyframe + ":" + ptsUs + ":" + java.util.Arrays.toString(au));
          }

          public void onError(String message) {
            frames.add(message);
          }
        });
    // Runs the codec's start-up callbacks, which are posted to the main looper's handler.
    pump();
    MediaCodec codec = ReflectionHelpers.getField(encoder, "codec");
    int[] flags = {MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0};
    for (int i = 0; i < flags.length; i++) {
      // The buffers [0,1,7], [0,1,8] and [0,1,9] go in with the config flag, the key-frame flag
      // and no flag, at 0, 1000 and 2000 µs. Each pump delivers that buffer's output callback.
      codec.getInputBuffer(0).put(new byte[] {0, 1, (byte) (7 + i)});
      codec.queueInputBuffer(0, 0, 3, 1000 * i, flags[i]);
      pump();
    }
    // The config buffer yields no frame, the key frame carries the config in front, and the plain
    // frame goes alone.
    assertEquals(List.of("true:1000:[0, 1, 7, 0, 1, 8]", "false:2000:[0, 1, 9]"), frames);
    encoder.release();
  }

  @Test
  public void noEncoderWithoutAnInputSurface() {
    // Without SurfaceCodec there is no input surface, so create returns null and the null sink is
    // never used.
    assertNull(HwVideoEncoder.create(1280, 720, 30, 4_000_000, new Handler(Looper.getMainLooper()), null));
  }

  /** A frame of one plane per buffer, with the given strides. */
  static Image frame(int width, int height, int format, int[] rowStrides, int[] pixelStrides, ByteBuffer... buffers) {
    Image.Plane[] planes = new Image.Plane[buffers.length];
    for (int i = 0; i < planes.length; i++) {
      // A final copy of i, because the anonymous Plane may capture only effectively final locals.
      int plane = i;
      planes[i] = new Image.Plane() {
        public int getRowStride() { return rowStrides[plane]; }
        public int getPixelStride() { return pixelStrides[plane]; }
        public ByteBuffer getBuffer() { return buffers[plane]; }
      };
    }
    // Only the members the encoders read carry data. Timestamp, transform and scaling mode are 0,
    // and close does nothing.
    return new Image() {
      public int getFormat() { return format; }
      public int getWidth() { return width; }
      public int getHeight() { return height; }
      public long getTimestamp() { return 0; }
      public int getTransform() { return 0; }
      public int getScalingMode() { return 0; }
      public Image.Plane[] getPlanes() { return planes; }
      public void close() { }
    };
  }

  static ByteBuffer filled(int size, byte... pattern) {
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // Absolute puts leave the position at 0 for the reader. The pattern repeats, so filled(4, 85,
    // 255) holds 85, 255, 85, 255.
    for (int i = 0; i < size; i++) buffer.put(i, pattern[i % pattern.length]);
    return buffer;
  }

  static BufferedImage jpeg(String base64) throws Exception {
    // Reverses FrameEncoder's last step: Base64 without line breaks becomes JPEG bytes again,
    // which ImageIO decodes.
    return ImageIO.read(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
  }

  @Test
  public void framesBecomeJpegsOfTheirSizeWhateverTheirPadding() throws Exception {
    FrameEncoder encoder = new FrameEncoder();
    // 40x20 red RGBA pixels in rows of 48 pixels, whose padding is green.
    ByteBuffer rgba = ByteBuffer.allocate(48 * 4 * 20);
    for (int i = 0; i < rgba.capacity(); i += 4) {
      // The pixel index modulo 48 is the column, so columns 40 to 47 are padding. Byte 2, blue,
      // stays 0.
      boolean padding = (i / 4) % 48 >= 40;
      rgba.put(i, (byte) (padding ? 0 : 255)).put(i + 1, (byte) (padding ? 255 : 0)).put(i + 3, (byte) 255);
    }
    BufferedImage screen = jpeg(encoder.encodeRgba(frame(40, 20, 1, new int[] {192}, new int[] {4}, rgba), 90));
    assertEquals(40, screen.getWidth());
    assertEquals(20, screen.getHeight());
    // The last real column must have little green, which shows no padding pixel was read; the
    // loose bound allows for JPEG's blurring.
    assertTrue(Integer.toHexString(screen.getRGB(39, 10)), (screen.getRGB(39, 10) >> 8 & 0xFF) < 40);

    // 32x16 YUV_420_888 with interleaved chroma (pixel stride 2) in padded rows: Y 76, U 85, V 255 is red.
    BufferedImage camera = jpeg(encoder.encodeYuv(frame(32, 16, ImageFormat.YUV_420_888, new int[] {40, 40, 40},
        new int[] {1, 2, 2}, filled(40 * 16, (byte) 76), filled(40 * 8, (byte) 85, (byte) 255),
        filled(40 * 8, (byte) 255, (byte) 85)), 90));
    assertEquals(32, camera.getWidth());
    assertEquals(16, camera.getHeight());
    // Pixel (16, 8) reads U 85 and V 255 from even chroma offsets, which gives about (254, 1, 0)
    // before JPEG.
    int red = camera.getRGB(16, 8);
    assertTrue(Integer.toHexString(red), (red >> 16 & 0xFF) > 200 && (red >> 8 & 0xFF) < 50);
    encoder.release();
  }

  @Test
  @Config(shadows = FrameReader.class)
  public void unacknowledgedJpegFramesArePaced() throws Exception {
    headsetWithCamera(new Size(64, 48));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, "horizonos.permission.HEADSET_CAMERA");
    startCamera("{}");
    // A flat 64x48 frame with every byte 128, so u and v are 0 and the frame is mid-grey.
    FrameReader.next = frame(64, 48, ImageFormat.YUV_420_888, new int[] {64, 64, 64}, new int[] {1, 2, 2},
        filled(64 * 48, (byte) 128), filled(64 * 24, (byte) 128), filled(64 * 24, (byte) 128));
    CaptureController capture = CaptureController.get();
    ImageReader reader = ReflectionHelpers.getField(capture, "reader");
    int[] sent = new int[6];
    // In each round: an optional message is sent first, the clock moves on by the round's gap,
    // then one handleImage call runs and the 64x48 frames the page has received are counted.
    String[] before = {null, null, null, "ack", null, null};
    long[] gap = {100, 100, 100, 0, 100, 700};
    for (int i = 0; i < sent.length; i++) {
      if (before[i] != null) send(before[i]);
      // Moves the main looper's clock on by the round's gap and runs the tasks that fall due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap[i]));
      ReflectionHelpers.callInstanceMethod(capture, "handleImage",
          ClassParameter.from(ImageReader.class, reader), ClassParameter.from(boolean.class, true));
      pump();
      // Trace of the counts: rounds 1 and 2 send a frame, round 3 is held with two frames waiting,
      // the ack lets round 4 send, round 5 is held, and after 700 ms round 6 sends.
      sent[i] = received("f:64:48:").size();
    }
    // Two frames may wait for "ack"; an ack frees one place, and after 700 ms they count as lost.
    assertEquals("[1, 2, 2, 3, 3, 4]", java.util.Arrays.toString(sent));
  }
}
