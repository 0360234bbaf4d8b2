/*
 * Creates the app's four notification channels and posts event and update notifications on them.
 * showEvent recreates the channels on each call before posting. It picks a channel from its
 * keepAlive and call flags, trims text through clean, and attaches a PendingIntent that reopens
 * MainActivity. showUpdate posts on the messages channel without creating channels, so it expects
 * createChannels to have run already.
 */
package se.velberel.vr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

public final class Notifications {
    /**
     * Channel IDs identify channels the system keeps once created; the importance given below only
     * takes effect when a channel is first created.
     */
    public static final String CHANNEL_BACKGROUND = "achat_vr_background";
    public static final String CHANNEL_CALLS = "achat_vr_calls";
    public static final String CHANNEL_MESSAGES = "achat_vr_messages";
    public static final String CHANNEL_CAPTURE = "achat_vr_capture";

    private Notifications() {
    }

    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        NotificationChannel background = new NotificationChannel(
                CHANNEL_BACKGROUND,
                context.getString(R.string.background_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        background.setDescription("Håller AChat VR igång för samtal och notiser när panelen är stängd.");
        background.setShowBadge(false);

        NotificationChannel calls = new NotificationChannel(
                CHANNEL_CALLS,
                context.getString(R.string.call_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Pågående och inkommande AChat-samtal.");

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.message_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Meddelanden och andra händelser i AChat.");

        // Low importance so the capture notice makes no sound.
        NotificationChannel capture = new NotificationChannel(
                CHANNEL_CAPTURE,
                context.getString(R.string.capture_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        capture.setDescription("Visas medan headsetet streamar till AChat.");

        // Creating channels that already exist does not duplicate them, which lets showEvent call
        // this on every event.
        manager.createNotificationChannels(Arrays.asList(background, calls, messages, capture));
    }

    /**
     * Trims and caps text at 160 characters, using the fallback for null or blank input; "  hi "
     * becomes "hi", and a 200-character body keeps its first 160.
     */
    static String clean(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return fallback;
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one; distinct request codes keep the call and message PendingIntents from overwriting each
     * other.
     */
    public static PendingIntent openApp(Context context, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showEvent(Context context, String title, String body, boolean call, boolean keepAlive) {
        createChannels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // keepAlive wins over call: a call event with keepAlive true goes to the low-importance
        // background channel.
        String channel = keepAlive ? CHANNEL_BACKGROUND : call ? CHANNEL_CALLS : CHANNEL_MESSAGES;
        String safeTitle = clean(title, "AChat");
        String safeBody = clean(body, "Du har en ny händelse i AChat.");

        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_achat_notification)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setContentIntent(openApp(context, call ? 201 : 202))
                .setAutoCancel(true)
                .setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Call notices are removed automatically after 60 seconds.
        if (call) builder.setTimeoutAfter(60_000L);

        try {
            // The ID comes from the title and body, so identical text replaces an earlier notice
            // instead of adding another. The remainder lies in -99999..99999, so abs plus 2000
            // gives 2000..101999, clear of the update ID 300.
            manager.notify(Math.abs((safeTitle + safeBody).hashCode() % 100000) + 2000, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS can be denied by the user.
        }
    }

    public static void showUpdate(Context context, String version, String url) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // url is parsed as given, and a tap opens it through ACTION_VIEW in whichever app handles
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, 301, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_achat_notification)
                .setContentTitle("AChat VR " + version + " finns")
                .setContentText("Tryck för att ladda ner den nya versionen.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        try {
            // The fixed ID 300 makes a newer update notice replace an older one; a
            // SecurityException from a denied notification permission is ignored, as in showEvent.
            manager.notify(300, notification);
        } catch (SecurityException ignored) {
        }
    }
}
