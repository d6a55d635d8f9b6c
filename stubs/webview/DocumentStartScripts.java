/*
 * Stand-in for a device whose WebView supports document-start scripts, which Robolectric, the
 * app's host here, lacks: WebViewFeature answers that DOCUMENT_START_SCRIPT is supported, and
 * WebViewCompat.addDocumentStartJavaScript records each script with the origins it runs for.
 * Tests name both classes in @Config(shadows = ...).
 */
package webview;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DocumentStartScripts {
    /** Each script added, with its allowed origin rules. */
    public static final Map<String, Set<String>> added = new LinkedHashMap<>();

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reads as unsupported, unlike the real WebViewFeature, which asks
            // the device's WebView.
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
            added.put(script, allowedOriginRules);
            return () -> added.remove(script);
        }
    }
}
