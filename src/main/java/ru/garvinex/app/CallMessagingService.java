/*
 * Handles incoming Firebase push messages. Messages without a call expiry go to the Capacitor push
 * plugin's handler, and the rest become a ringing, high-priority call notification. A call message
 * needs a well-formed tag and an expiry in the future. A cancel message records a marker and
 * removes the shown notification. A ring is shown only when no marker exists for its tag,
 * MainActivity is not resumed and notifications are enabled. The static cancelled map persists
 * across messages, so a cancel that arrives before its ring suppresses that ring until the marker
 * expires.
 */
package ru.garvinex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallMessagingService extends MessagingService {
    /**
     * Channel id shared by the channel setup and the notification builder.
     */
    private static final String CHANNEL = "calls";
    /**
     * Maps a call tag to the epoch millisecond at which its cancel marker stops applying.
     */
    private static final ConcurrentHashMap<String, Long> cancelled = new ConcurrentHashMap<>();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String expiresAt = data.get("callExpiresAt");
        if (expiresAt == null) {
            super.onMessageReceived(message);
            return;
        }
        String tag = data.get("tag");
        // The tag must be "call-" followed by 1 to 64 letters, digits, underscores or hyphens. Any
        // other call message is dropped silently and is not forwarded.
        if (tag == null || !tag.matches("call-[A-Za-z0-9_-]{1,64}")) return;
        long timeout;
        try {
            // For example, an expiry 60000 ms away gives a remaining time of 60000, which is
            // capped to a 30000 ms timeout. A past or non-numeric expiry drops the message.
            long remaining = Long.parseLong(expiresAt) - System.currentTimeMillis();
            if (remaining <= 0) return;
            timeout = Math.min(remaining, 30_000L);
        } catch (NumberFormatException error) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        // Drop expired cancellation markers before checking this call.
        cancelled.entrySet().removeIf(entry -> entry.getValue() <= now);
        if ("true".equals(data.get("callCancelled"))) {
            // The marker lives as long as the ring would have. Id 1 matches the id used by notify,
            // so this cancel removes the ringing notification.
            cancelled.put(tag, now + timeout);
            manager.cancel(tag, 1);
            return;
        }
        // While the activity is in the foreground, no ring is posted.
        if (cancelled.containsKey(tag) || MainActivity.resumed || !manager.areNotificationsEnabled()) return;

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // From API 26 on, sound, vibration and importance come from the channel, so the channel is
        // configured here before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Звонки", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        // Tapping the notification brings the launcher activity forward, clearing activities above
        // it.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // setTimeoutAfter dismisses the ring when the call expires or after 30 s, whichever comes
        // first.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(sound)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setTimeoutAfter(timeout)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build();
        // Tag plus id 1 makes a repeat ring for the same call replace the earlier notification.
        manager.notify(tag, 1, notification);
    }
}
