/*
 * Hosts a shared WebView and does the Android-side work its page triggers: file picking,
 * fullscreen video, runtime permissions for web media, and screen or camera capture. The WebView
 * layer calls handleMediaPermissionRequest, openFileChooser, showCustomView and
 * showCaptureChooser. Each stores its pending callback, request or flag in a field and launches a
 * system dialog under its own request code. onActivityResult or onRequestPermissionsResult then
 * finishes that flow by matching the code. The WebView itself lives in WebHost: it is attached to
 * webContainer on creation and shut down only when the activity is finishing and no session, call
 * or capture still needs it.
 */
package se.velberel.vr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The shell that hosts the WebView inside the Quest panel. It owns the Android-side plumbing
 * the WebView cannot do for itself (file chooser, screen capture consent, runtime permissions,
 * fullscreen video).
 */
public final class MainActivity extends Activity {
    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell which
     * pending flow a result belongs to, so any new code must stay unique among these six.
     */
    private static final int REQUEST_WEB_MEDIA = 4101;
    private static final int REQUEST_NOTIFICATIONS = 4102;
    private static final int REQUEST_FILE = 4103;
    private static final int REQUEST_PROJECTION = 4104;
    private static final int REQUEST_CAPTURE_AUDIO = 4105;
    private static final int REQUEST_CAMERA_CAPTURE = 4106;

    /**
     * root holds webContainer and, only during fullscreen video, the custom view stacked on top of
     * it.
     */
    private FrameLayout root;
    private FrameLayout webContainer;
    /**
     * Non-null only while fullscreen video is shown; onBackPressed and onDestroy check it to leave
     * fullscreen first.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * At most one file chooser callback is outstanding; it is answered with null when replaced or
     * when the activity is destroyed, so it is never left unanswered.
     */
    private ValueCallback<Uri[]> pendingFileCallback;

    /**
     * Web media request waiting on the OS permission prompt; pendingMediaResources holds the web
     * resources it will be granted from.
     */
    private PermissionRequest pendingMediaRequest;

    /**
     * Starts as an empty array rather than null, so the loop in onRequestPermissionsResult needs
     * no null check.
     */
    private String[] pendingMediaResources = new String[0];

    /**
     * Carries the includeAudio choice across the asynchronous RECORD_AUDIO prompt to
     * launchProjectionDialog and then to onActivityResult.
     */
    private boolean pendingCaptureAudio;
    /**
     * Per activity instance, so the notification prompt is shown at most once even if requested
     * repeatedly.
     */
    private boolean notificationPermissionAsked;

    /**
     * Platform permission requested alongside CAMERA only on devices where DeviceInfo.isQuest is
     * true.
     */
    private static final String HEADSET_CAMERA = "horizonos.permission.HEADSET_CAMERA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF0B111C);
        getWindow().setNavigationBarColor(0xFF0B111C);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1017);
        webContainer = new FrameLayout(this);
        root.addView(webContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Must run after webContainer is created and added to root, since attach places the
        // WebView inside it.
        reattachWebView();
        showLastCrashIfAny();

        // Check for a newer build in the background.
        UpdateChecker.checkInBackground(this);
    }

    /** Move the shared WebView container back into this activity after a relaunch. */
    void reattachWebView() {
        // attach returns false when no WebView could be placed; the container then shows a message
        // instead.
        if (!WebHost.get(this).attach(this, webContainer)) {
            showWebViewMissing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebHost.get(this).onPanelVisible();
        AChatVrService.refresh(this);
    }

    @Override
    protected void onPause() {
        // Flush cookies so the session survives the panel being closed / the app being killed.
        WebHost.get(this).flushCookies();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves fullscreen and answers any pending web media request and file chooser, so the
        // page is not left waiting on callbacks this instance owned.
        hideCustomView();
        if (pendingMediaRequest != null) {
            pendingMediaRequest.deny();
            pendingMediaRequest = null;
        }
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
            pendingFileCallback = null;
        }

        // Tear the WebView down for real when nothing still needs it in the background.
        WebHost host = WebHost.get(this);
        // Detaching happens on every destroy because a relaunched activity reattaches the same
        // WebView; shutdown also needs isFinishing, so destruction that is not a finish keeps it.
        host.detach(this);
        boolean keepAlive = AChatVrService.isSessionActive(this)
                || AChatVrService.isCallActive(this)
                || CaptureController.get().isActive();
        if (isFinishing() && !keepAlive) {
            host.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (customView != null) {
            hideCustomView();
            return;
        }
        // goBack returns true when the WebView had history to step back through, which consumes
        // the key.
        if (WebHost.get(this).goBack()) {
            return;
        }
        // Send the task to the back instead of finishing the activity.
        moveTaskToBack(true);
    }

    private void showWebViewMissing() {
        TextView message = new TextView(this);
        message.setTextColor(0xFFE8EDF5);
        message.setTextSize(20);
        message.setGravity(Gravity.CENTER);
        message.setPadding(48, 48, 48, 48);
        message.setText("AChat VR kunde inte starta webbmotorn (WebView).\n\n"
                + "Starta om headsetet och se till att systemet är uppdaterat under Inställningar → "
                + "System → Programuppdatering. Försök sedan igen.");
        // Empties the container so the message is the only thing shown.
        webContainer.removeAllViews();
        webContainer.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showLastCrashIfAny() {
        // Null or blank means there is no crash log to show.
        String crash = CrashReporter.takeLastCrash(this);
        if (crash == null || crash.trim().isEmpty()) {
            return;
        }
        // Caps the dialog text at 1500 characters plus an ellipsis; a 4000-character log shows its
        // first 1500, while the copy button still copies the full crash string.
        final String log = crash.length() > 1500 ? crash.substring(0, 1500) + "\n…" : crash;
        new AlertDialog.Builder(this, R.style.Theme_AChatVR_Dialog)
                .setTitle("AChat VR stängdes oväntat förra gången")
                .setMessage(log)
                .setPositiveButton("Kopiera logg", (dialog, which) -> {
                    ClipboardManager cm = getSystemService(ClipboardManager.class);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("AChat VR-krasch", crash));
                    }
                })
                .setNegativeButton("Stäng", null)
                .show();
    }

    // ---- Notifications -------------------------------------------------------------------

    /** Ask while the activity is in the foreground. */
    void requestNotificationPermission() {
        // Below Android 13 posting notifications needs no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationPermissionAsked) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Set before the prompt, so a denial is not re-prompted during this activity's life.
        notificationPermissionAsked = true;
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    // ---- Runtime permissions + WebRTC ----------------------------------------------------

    void handleMediaPermissionRequest(final PermissionRequest request) {
        // Maps web resources to OS permissions: audio capture needs RECORD_AUDIO and, on Android
        // 12 and later, BLUETOOTH_CONNECT; video capture needs CAMERA. Any other resource is left
        // out of the grant.
        String[] resources = request.getResources();
        ArrayList<String> granted = new ArrayList<>();
        // LinkedHashSet keeps each permission once, in first-seen order, even if a resource
        // repeats.
        LinkedHashSet<String> needed = new LinkedHashSet<>();

        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                granted.add(resource);
                if (!has(Manifest.permission.RECORD_AUDIO)) {
                    needed.add(Manifest.permission.RECORD_AUDIO);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !has(Manifest.permission.BLUETOOTH_CONNECT)) {
                    needed.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                granted.add(resource);
                if (!has(Manifest.permission.CAMERA)) {
                    needed.add(Manifest.permission.CAMERA);
                }
            }
        }

        if (granted.isEmpty()) {
            // Nothing supported was requested — deny rather than prompt the user.
            request.deny();
            return;
        }
        // Every needed OS permission is already held, so the request is answered at once without a
        // prompt.
        if (needed.isEmpty()) {
            request.grant(granted.toArray(new String[0]));
            return;
        }
        // Only one web request can wait for the prompt; an older one is denied so its page gets an
        // answer.
        if (pendingMediaRequest != null) {
            pendingMediaRequest.deny();
        }
        pendingMediaRequest = request;
        // Example: audio plus video with only CAMERA missing stores both resources and prompts for
        // CAMERA alone.
        pendingMediaResources = granted.toArray(new String[0]);
        requestPermissions(needed.toArray(new String[0]), REQUEST_WEB_MEDIA);
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- <input type="file"> -------------------------------------------------------------

    boolean openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A chooser that is still open is answered with null before the new callback replaces it.
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = callback;
        // If building or launching the picker throws, for example ActivityNotFoundException when
        // no app can handle it, the callback is cleared and false goes back to the caller.
        try {
            Intent intent = params.createIntent();
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_FILE);
            return true;
        } catch (RuntimeException e) {
            pendingFileCallback = null;
            return false;
        }
    }

    // ---- Fullscreen video ----------------------------------------------------------------

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Replacing an existing fullscreen view hides it first, which fires its callback.
        if (customView != null) {
            hideCustomView();
        }
        customView = view;
        customViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the WebView laid out at its size while the video covers
        // it.
        webContainer.setVisibility(View.INVISIBLE);
    }

    void hideCustomView() {
        if (customView == null) {
            return;
        }
        root.removeView(customView);
        customView = null;
        webContainer.setVisibility(View.VISIBLE);
        // Fields are reset before notifying, so if the callback leads back here the null check at
        // the top returns at once.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    // ---- Screen / camera capture ---------------------------------------------------------

    /** Lets the user choose between streaming the headset view and the passthrough camera. */
    void showCaptureChooser(final boolean includeAudio) {
        String screenLabel = "Headset-vyn (det du ser i Quest)";
        String[] options;
        // Index 0 is always the screen option, so the click handler treats any other index as the
        // camera.
        if (DeviceInfo.supportsPassthroughCamera()) {
            // Offered only where it actually exists (see DeviceInfo.supportsPassthroughCamera).
            options = new String[] {screenLabel, "Passthrough-kameran (verkligheten framför dig)"};
        } else {
            options = new String[] {screenLabel};
        }

        new AlertDialog.Builder(this, R.style.Theme_AChatVR_Dialog)
                .setTitle("Vad vill du streama?")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        startScreenCapture(includeAudio);
                    } else {
                        startCameraCapture();
                    }
                })
                .setNegativeButton("Avbryt", (dialog, which) ->
                        CaptureController.get().reportCancelled())
                .setOnCancelListener(dialog -> CaptureController.get().reportCancelled())
                .show();
    }

    private void startScreenCapture(boolean includeAudio) {
        pendingCaptureAudio = includeAudio;
        // When audio is wanted but RECORD_AUDIO is missing, the projection dialog is launched
        // later from onRequestPermissionsResult, whatever the answer.
        if (includeAudio && !has(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                    REQUEST_CAPTURE_AUDIO);
            return;
        }
        launchProjectionDialog();
    }

    private void launchProjectionDialog() {
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // A missing service or a refused intent is reported to CaptureController as an error
        // instead of throwing.
        if (manager == null) {
            CaptureController.get().reportError("Headsetet saknar stöd för skärminspelning.");
            return;
        }
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
        } catch (RuntimeException e) {
            CaptureController.get().reportError(
                    "Headsetet tillåter inte skärminspelning från appar. Uppdatera Horizon OS och försök igen.");
        }
    }

    private void startCameraCapture() {
        ArrayList<String> needed = new ArrayList<>();
        if (!has(Manifest.permission.CAMERA)) {
            needed.add(Manifest.permission.CAMERA);
        }
        // HEADSET_CAMERA is asked for only where DeviceInfo.isQuest is true; both missing
        // permissions go in a single prompt.
        if (DeviceInfo.isQuest() && !has(HEADSET_CAMERA)) {
            needed.add(HEADSET_CAMERA);
        }
        if (!needed.isEmpty()) {
            requestPermissions(needed.toArray(new String[0]), REQUEST_CAMERA_CAPTURE);
            return;
        }
        CaptureController.get().startCamera(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILE) {
            if (pendingFileCallback != null) {
                // parseResult turns the result code and data into the URI array, giving null when
                // the user cancelled.
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                pendingFileCallback.onReceiveValue(uris);
                pendingFileCallback = null;
            }
            return;
        }

        if (requestCode == REQUEST_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                // The consent result code and data are handed to the service together with the
                // audio choice stored before the prompt.
                AChatVrService.startProjection(this, resultCode, data, pendingCaptureAudio);
            } else {
                CaptureController.get().reportCancelled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // allGranted starts false for an empty result array, which the system delivers when the
        // prompt is interrupted; any single denial also makes it false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }

        // Re-checks current OS permissions instead of reading grantResults, so resources are
        // granted one by one. Audio plus video with only CAMERA allowed grants video alone, and
        // BLUETOOTH_CONNECT does not affect the outcome.
        if (requestCode == REQUEST_WEB_MEDIA && pendingMediaRequest != null) {
            ArrayList<String> granted = new ArrayList<>();
            for (String resource : pendingMediaResources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        && has(Manifest.permission.RECORD_AUDIO)) {
                    granted.add(resource);
                }
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                        && has(Manifest.permission.CAMERA)) {
                    granted.add(resource);
                }
            }
            if (granted.isEmpty()) {
                pendingMediaRequest.deny();
            } else {
                pendingMediaRequest.grant(granted.toArray(new String[0]));
            }
            // Pending state is reset so the next web request starts fresh.
            pendingMediaRequest = null;
            pendingMediaResources = new String[0];
            // Push the new permission state right away.
            AChatVrService.refresh(this);
            return;
        }

        if (requestCode == REQUEST_CAPTURE_AUDIO) {
            if (!allGranted) {
                pendingCaptureAudio = false; // still stream video, just without sound
            }
            // Projection proceeds either way; only the audio flag differs.
            launchProjectionDialog();
            return;
        }

        if (requestCode == REQUEST_CAMERA_CAPTURE) {
            // Reads the current permission state: CAMERA always, HEADSET_CAMERA only where isQuest
            // is true.
            boolean cameraOk = has(Manifest.permission.CAMERA)
                    && (!DeviceInfo.isQuest() || has(HEADSET_CAMERA));
            if (cameraOk) {
                CaptureController.get().startCamera(this);
            } else {
                CaptureController.get().reportError(
                        "Kamerabehörighet nekades. Tillåt kameran för AChat VR i headsetets inställningar.");
            }
        }
    }
}
