/*
 * Makes the Capacitor activity serve its web app from the bundled assets, and publishes whether it
 * is in the foreground for CallMessagingService. After the standard load, it switches only when
 * the bridge exists, document-start scripts are supported and the bundled index.html is present.
 * Otherwise the default load stands.
 */
package ru.garvinex.app;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.util.Collections;

public class MainActivity extends BridgeActivity {
    /**
     * Read by CallMessagingService outside the activity's lifecycle calls, hence volatile.
     */
    static volatile boolean resumed;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void load() {
        super.load();
        if (bridge == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            // Opening and closing the file only probes that the bundle is present.
            getAssets().open("deez-bundle/index.html").close();
        } catch (IOException ignored) {
            return;
        }
        // Stops the default load before the new client and start page take over.
        bridge.getWebView().stopLoading();
        // Unregisters any active service worker and reloads the page once per session.
        WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                "if('serviceWorker' in navigator && navigator.serviceWorker.controller){" +
                        "navigator.serviceWorker.getRegistrations().then(rs=>Promise.all(rs.map(r=>r.unregister())))" +
                        ".then(()=>{if(!sessionStorage.getItem('deez-bundle-sw-cleared')){" +
                        "sessionStorage.setItem('deez-bundle-sw-cleared','1');location.reload();}})" +
                        ".catch(()=>{});}",
                Collections.singleton("https://app.example")
        );
        // The client must be installed before loadUrl, or the first page would not be intercepted.
        bridge.setWebViewClient(new BundledWebViewClient(bridge));
        bridge.getWebView().loadUrl("https://app.example/dm");
    }
}
