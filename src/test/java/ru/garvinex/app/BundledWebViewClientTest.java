/*
 * Starts MainActivity under Robolectric with shadows that make the WebView report document-start
 * script support, then checks that the activity installs BundledWebViewClient on the /dm route and
 * registers a serviceWorker script for the app origin. Each request is a hand-built
 * WebResourceRequest passed straight to shouldInterceptRequest, so a test sees exactly what the
 * client returns. Main-frame GETs on page routes get the bundled index HTML. Asset GETs are read
 * from the bundle, and a missing file gets an empty 404. Every other request must be answered as a
 * fresh BridgeWebViewClient on the same bridge answers it.
 */
package ru.garvinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import webview.DocumentStartScripts;

/**
 * With both shadows the installed client is BundledWebViewClient; MainActivityTest, which lacks
 * them, still sees Capacitor's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentStartScripts.Feature.class, DocumentStartScripts.Compat.class})
public class BundledWebViewClientTest {
    private Bridge bridge;
    private WebView webView;

    @Before
    public void startOnADocumentStartScriptWebView() {
        // added is static, so it can still hold scripts from an earlier test and make the origin
        // check below pass wrongly.
        DocumentStartScripts.added.clear();
        bridge = MainActivityTest.start().get().getBridge();
        webView = bridge.getWebView();
    }

    // Uses whatever client the activity set on the WebView, read back through its shadow.
    private WebResourceResponse serve(String method, String url, boolean mainFrame) {
        return serve(shadowOf(webView).getWebViewClient(), method, url, mainFrame);
    }

    private WebResourceResponse serve(WebViewClient client, String method, String url, boolean mainFrame) {
        // The request is never a redirect, has no gesture and sends no headers, so the client can
        // decide only by method, URL and frame.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // A null result is the WebView's cue to load the resource itself, and assertDefault
        // compares on that.
        return client.shouldInterceptRequest(webView, request);
    }

    @Test
    public void mainActivityServesTheAppFromTheBundle() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BundledWebViewClient);
        assertEquals("https://app.example/dm", shadowOf(webView).getLastLoadedUrl());
        // The origin set must be exactly the single https origin, with no path and no other
        // entries.
        assertTrue(DocumentStartScripts.added.entrySet().stream().anyMatch(script -> script.getKey().contains("serviceWorker")
                && script.getValue().equals(Collections.singleton("https://app.example"))));
    }

    private static String body(WebResourceResponse response) throws IOException {
        // The stream is read to its end, so a response's body can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The installed client answers as Capacitor's own client does. */
    private void assertDefault(String method, String url, boolean mainFrame) {
        // A new Capacitor client on the same bridge serves as the reference answer for the same
        // request.
        WebResourceResponse expected = serve(new BridgeWebViewClient(bridge), method, url, mainFrame);
        WebResourceResponse response = serve(method, url, mainFrame);
        // Only null-ness and headers are compared, not status or body; the URL labels which case
        // failed.
        assertEquals(url, expected == null, response == null);
        if (expected != null) assertEquals(url, expected.getResponseHeaders(), response.getResponseHeaders());
    }

    @Test
    public void mainFramePageRoutesGetIndexHtml() throws IOException {
        for (String path : new String[] {"/dm", "/dm/42", "/s/abc", "/settings", "/legal/terms"}) {
            WebResourceResponse page = serve("GET", "https://app.example" + path, true);
            assertEquals(path, 200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertEquals("UTF-8", page.getEncoding());
            assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
            assertTrue(body(page).contains("/assets/app.js"));
        }
        // The same /dm GET is not a main-frame request here, so it goes to default handling and
        // gets no index page.
        assertDefault("GET", "https://app.example/dm", false);
    }

    @Test
    public void assetsComeFromTheBundleAndAMissingOneIsAnEmpty404() throws IOException {
        WebResourceResponse script = serve("GET", "https://app.example/assets/app.js", false);
        assertEquals(200, script.getStatusCode());
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("UTF-8", script.getEncoding());
        assertTrue(body(script).contains("document.body"));
        // A file absent from the bundle gets this empty text/plain 404 and is not passed to
        // default handling.
        WebResourceResponse missing = serve("GET", "https://app.example/sounds/ring.mp3", false);
        assertEquals(404, missing.getStatusCode());
        assertEquals("text/plain", missing.getMimeType());
        assertEquals("", body(missing));
    }

    @Test
    public void otherRequestsGoToTheDefaultHandling() {
        // Each case breaks one condition: a POST method, the http scheme, another host, a ".."
        // segment, and a backslash in an asset path.
        assertDefault("POST", "https://app.example/dm", true);
        assertDefault("GET", "http://app.example/dm", true);
        assertDefault("GET", "https://other.example/dm", true);
        assertDefault("GET", "https://app.example/dm/../assets/app.js", true);
        assertDefault("GET", "https://app.example/assets/sub\\app.js", false);
    }
}
