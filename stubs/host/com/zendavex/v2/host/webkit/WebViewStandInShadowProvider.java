// Registers the WebView message-listener stand-in (ShadowWebViewFeature, ShadowWebViewCompat,
// ShadowServiceWorkerController) with
// Robolectric; listed in META-INF/services/org.robolectric.internal.ShadowProvider.
package com.zendavex.v2.host.webkit;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class WebViewStandInShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowWebViewCompat.reset();
        ShadowServiceWorkerController.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"androidx.webkit"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
            new AbstractMap.SimpleImmutableEntry<>("androidx.webkit.WebViewFeature", ShadowWebViewFeature.class.getName()),
            new AbstractMap.SimpleImmutableEntry<>("androidx.webkit.WebViewCompat", ShadowWebViewCompat.class.getName()),
            new AbstractMap.SimpleImmutableEntry<>("android.webkit.ServiceWorkerController", ShadowServiceWorkerController.class.getName())
        );
    }
}
