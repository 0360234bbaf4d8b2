/*
 * Tests of the update check the app runs at start: it reads the served manifest and posts
 * notification 300 only for a newer version whose URL is on the update host, at most once a day.
 * Tests that change the manifest go through startWith, which saves the file's first content so
 * that restoreManifest can write it back.
 */
package se.velberel.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Runs against the update server's stand-in (stubs/with-update-server), which serves stubs/vr-update.json. */
public class UpdateCheckerTest extends AppHarness {
  static final Path MANIFEST = Paths.get("stubs", "vr-update.json");
  /**
   * Original manifest bytes, set only once a test has overwritten the file.
   */
  byte[] served;

  @After
  public void restoreManifest() throws Exception {
    if (served != null) Files.write(MANIFEST, served);
  }

  /** Serves the manifest, forgets the last check and starts the app again. */
  void startWith(String manifest) throws Exception {
    // Waiting and clearing first keeps the notice from the harness's own start from being taken
    // for this start's.
    awaitUpdateCheck();
    notifications().cancelAll();
    if (served == null) served = Files.readAllBytes(MANIFEST);
    Files.write(MANIFEST, manifest.getBytes(StandardCharsets.UTF_8));
    // Clearing this store drops the record of the last check, which would otherwise skip the fetch
    // within a day.
    app.getSharedPreferences("achat_vr_update", 0).edit().clear().commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    awaitUpdateCheck();
  }

  @Test
  public void theStartShowsTheNoticeOfANewerVersion() throws Exception {
    awaitUpdateCheck();
    Notification notice = shadowOf(notifications()).getNotification(300);
    assertEquals("AChat VR 0.1.4 finns", title(notice));
    assertEquals("https://updates.example/vr/achat-vr-0.1.4.apk",
        shadowOf(notice.contentIntent).getSavedIntent().getDataString());
  }

  @Test
  public void noNoticeForTheSameOrALowerVersionOrAForeignUrl() throws Exception {
    // The same version, a lower version, and a newer one on another host each give no notice; only
    // the last case, with the update host's URL, posts one.
    String[] manifests = {"{\"versionCode\":4,\"version\":\"0.1.3\",\"url\":\"https://updates.example/a.apk\"}",
        "{\"versionCode\":3,\"version\":\"0.1.2\",\"url\":\"https://updates.example/a.apk\"}",
        "{\"versionCode\":9,\"version\":\"0.2\",\"url\":\"https://other.example/a.apk\"}"};
    for (String manifest : manifests) {
      startWith(manifest);
      assertNull(manifest, shadowOf(notifications()).getNotification(300));
    }
    startWith("{\"versionCode\":9,\"version\":\"0.2\",\"url\":\"https://updates.example/a.apk\"}");
    assertEquals("AChat VR 0.2 finns", title(shadowOf(notifications()).getNotification(300)));
  }

  @Test
  public void aSecondStartWithinADayFetchesNothing() throws Exception {
    awaitUpdateCheck();
    notifications().cancelAll();
    // Without clearing the preferences, the second start finds the earlier check recorded and
    // posts nothing.
    Robolectric.buildActivity(MainActivity.class).setup();
    awaitUpdateCheck();
    assertNull(shadowOf(notifications()).getNotification(300));
  }
}
