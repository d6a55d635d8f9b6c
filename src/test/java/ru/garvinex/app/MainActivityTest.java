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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void startsTheBridgeOnTheAppUrl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        assertEquals(controller.get().getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(MainActivity.resumed);
        controller.pause();
        assertFalse(MainActivity.resumed);
    }

    @Test
    public void pushWithoutACallReachesThePushPluginOnceMainActivityRuns() {
        PushNotificationsPlugin.staticBridge = null;
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("chat", "1").build();
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(message);
        assertSame(message, PushNotificationsPlugin.lastMessage);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(PushNotificationsPlugin.lastMessage);
    }
}
