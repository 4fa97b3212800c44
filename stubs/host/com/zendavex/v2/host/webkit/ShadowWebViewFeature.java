// Stands in for the Chromium WebView's feature support, which Robolectric's WebView lacks: it has
// the web message listener (WebViewCompat.addWebMessageListener, see ShadowWebViewCompat) and no
// other WebView feature.
package com.zendavex.v2.host.webkit;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        // Other features are false, unlike device WebViews.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
