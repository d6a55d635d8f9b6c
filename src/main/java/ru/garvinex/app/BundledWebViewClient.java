/*
 * Answers the WebView's HTTPS GET requests for one fixed host from files packed in the app's
 * assets, and hands every other request to the Capacitor bridge client it extends. Main-frame
 * requests for page routes all get the bundle's index.html. Asset paths map one-to-one onto files
 * under the bundle folder. MainActivity installs it only after it confirms the bundle exists.
 */
package ru.garvinex.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;

final class BundledWebViewClient extends BridgeWebViewClient {
    /**
     * Kept only to reach the Android context, whose AssetManager opens the bundled files.
     */
    private final Bridge bridge;

    BundledWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    // Serves app page routes and static assets from the bundled "deez-bundle" assets folder.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        String path = uri.getPath();
        // Only HTTPS GETs to the fixed host are served locally. Rejecting paths with ".." or a
        // backslash keeps the asset name from leaving the bundle folder. Anything rejected falls
        // through to the default bridge handling.
        if (!"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
                || !"app.example".equals(host) || path == null || path.contains("..") || path.contains("\\")) {
            return super.shouldInterceptRequest(view, request);
        }
        // Prefix tests are loose: "/dm" and "/dm/x" match but "/dmx" does not, while "/settingsx"
        // does. Sub-frame and fetch requests never count as page routes.
        boolean pageRoute = request.isForMainFrame()
                && (path.equals("/dm") || path.startsWith("/dm/") || path.startsWith("/s/")
                || path.startsWith("/settings") || path.startsWith("/legal/"));
        boolean assetRoute = path.startsWith("/assets/") || path.startsWith("/sounds/") || path.startsWith("/rnnoise/");
        if (!pageRoute && !assetRoute) {
            return super.shouldInterceptRequest(view, request);
        }
        // For example, "/assets/app.js" becomes "assets/app.js", which is opened as
        // "deez-bundle/assets/app.js".
        String asset = pageRoute ? "index.html" : path.substring(1);
        try {
            // The open stream is handed to the WebResourceResponse for the WebView to read.
            InputStream stream = bridge.getContext().getAssets().open("deez-bundle/" + asset);
            String type = pageRoute ? "text/html" : mime(asset);
            // A charset is set only for text types and JavaScript. Binary types such as wasm or
            // png get null.
            String encoding = type.startsWith("text/") || type.equals("application/javascript") ? "UTF-8" : null;
            // no-store keeps the WebView from caching, so each load is read again from the assets.
            return new WebResourceResponse(type, encoding, 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), stream);
        } catch (IOException ignored) {
            // A listed route whose file is missing gets an empty 404, not a network fallback.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Picks the type from the file extension, checking the fixed table first and then the JDK's
     * name-based guess. An unknown extension ends as application/octet-stream.
     */
    private String mime(String path) {
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }
}
