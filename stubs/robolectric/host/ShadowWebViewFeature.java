/*
 * Stand-in for the system WebView's feature support (androidx.webkit.WebViewFeature), which
 * Robolectric's WebView lacks: a Robolectric shadow. It reports the web-message features that
 * ShadowWebViewCompat provides, and nothing else.
 */
package host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        // Every other feature reports false here, whatever the installed WebView supports.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature);
    }
}
