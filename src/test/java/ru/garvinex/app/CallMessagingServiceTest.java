/*
 * Sends FCM data messages to CallMessagingService.onMessageReceived and checks what reaches
 * Robolectric's notification manager. Each message carries a tag and callExpiresAt, a time in
 * epoch milliseconds given as a string, plus optional key/value pairs. A valid ring posts a call
 * notification under its tag with id 1. A cancel removes that notification and blocks later rings
 * with the same tag until the cancelled ring's expiry has passed. A malformed or expired ring, an
 * app in the foreground, or disabled notifications all post nothing.
 */
package ru.garvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallMessagingServiceTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh service and
     * notification list.
     */
    private final CallMessagingService service = Robolectric.setupService(CallMessagingService.class);
    private final ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));

    /**
     * more holds alternating keys and values, and an odd count throws. String.valueOf lets a test
     * send a non-numeric expiry such as "soon".
     */
    private void push(String tag, Object expiresAt, String... more) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("tag", tag).addData("callExpiresAt", String.valueOf(expiresAt));
        for (int i = 0; i < more.length; i += 2) message.addData(more[i], more[i + 1]);
        service.onMessageReceived(message.build());
    }

    private static long in45Seconds() {
        return System.currentTimeMillis() + 45_000;
    }

    @Test
    public void ringPostsAnIncomingCallNotification() {
        // Checks that the manifest routes Firebase's messaging event in this package to
        // CallMessagingService.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        assertEquals(CallMessagingService.class.getName(),
                service.getPackageManager().resolveService(event, 0).serviceInfo.name);
        push("call-1", in45Seconds(), "title", "Anna", "body", "Incoming call");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification("call-1", 1);
        assertEquals("calls", notification.getChannelId());
        assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Incoming call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        // The expected timeout is 30000 ms although the expiry is 45 s ahead, so the timeout is
        // not simply the time left.
        assertEquals(30_000, notification.getTimeoutAfter());
    }

    @Test
    public void cancelRemovesTheRingAndALaterRingIsIgnoredWhileItWouldHaveRung() throws InterruptedException {
        push("call-2", in45Seconds());
        push("call-2", in45Seconds(), "callCancelled", "true");
        assertNull(notifications.getNotification("call-2", 1));
        // A new ring with a fresh 45 s expiry is still ignored, since the cancel's window has not
        // ended.
        push("call-2", in45Seconds());
        assertNull(notifications.getNotification("call-2", 1));
        // A cancel whose ring would have ended 0.2 s from now stops rings for 0.2 s only.
        push("call-4", System.currentTimeMillis() + 200, "callCancelled", "true");
        // 300 ms outlasts the 200 ms window, so the next ring for call-4 is shown.
        Thread.sleep(300);
        push("call-4", in45Seconds());
        assertNotNull(notifications.getNotification("call-4", 1));
    }

    @Test
    public void showsNothingForABadRingOrWhenTheUserCannotBeRung() {
        // In order: a tag with nothing after "call-", an expiry already 1 ms past, and an expiry
        // that is not a number.
        push("call-", in45Seconds());
        push("call-3", System.currentTimeMillis() - 1);
        push("call-3", "soon");
        // resumed stands for MainActivity being in the foreground; finally resets it so other
        // tests are not affected.
        MainActivity.resumed = true;
        try {
            push("call-3", in45Seconds());
        } finally {
            MainActivity.resumed = false;
        }
        notifications.setNotificationsEnabled(false);
        push("call-3", in45Seconds());
        // None of the five pushes may post anything.
        assertEquals(0, notifications.size());
    }
}
