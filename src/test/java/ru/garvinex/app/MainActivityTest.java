/*
 * Runs MainActivity without the document-start shadows and checks that it loads the app root with
 * Capacitor's own client. It also checks that resumed tracks the activity's resume and pause, and
 * that a push without a call is held until the activity starts. BundledWebViewClientTest reuses
 * start().
 */
package ru.garvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity as Android does, on a device whose WebView package is installed. */
    static ActivityController<MainActivity> start() {
        // Robolectric has no current WebView package unless one is set, so start() sets one before
        // setup().
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() moves the activity through create, start and resume, so it is in the resumed
        // state afterwards.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startsTheBridgeOnTheAppUrl() {
        ActivityController<MainActivity> controller = start();
        WebView webView = controller.get().getBridge().getWebView();
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(webView).getWebViewClient() instanceof BundledWebViewClient);
        assertTrue(MainActivity.resumed);
        controller.pause();
        assertFalse(MainActivity.resumed);
    }

    @Test
    public void pushWithoutACallReachesThePushPluginOnceMainActivityRuns() {
        // Clears the plugin's bridge so that the message has nowhere to go and stays in
        // lastMessage.
        PushNotificationsPlugin.staticBridge = null;
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("chat", "1").build();
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(message);
        assertSame(message, PushNotificationsPlugin.lastMessage);
        start();
        // Starting the activity takes the held message, so lastMessage is empty afterwards.
        assertNull(PushNotificationsPlugin.lastMessage);
    }
}
