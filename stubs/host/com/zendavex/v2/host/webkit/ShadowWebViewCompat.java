// Stands in for the Chromium WebView's web message listener (WebViewCompat.addWebMessageListener),
// which Robolectric's WebView lacks. Listeners are kept per WebView and JS object name, so a run can
// post a web message as the page's script would (postWebMessage) and read the replies sent back to
// the page through the reply proxy.
package com.zendavex.v2.host.webkit;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new WeakHashMap<>();

    /** The page's side of a listener: what native code posted back to it. */
    public static class ReplyProxy extends JavaScriptReplyProxy {
        public final List<String> replies = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void postMessage(String message) {
            replies.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            replies.add(new String(message, StandardCharsets.UTF_8));
        }
    }

    @Implementation
    protected static void addWebMessageListener(
        WebView webView,
        String jsObjectName,
        Set<String> allowedOriginRules,
        WebViewCompat.WebMessageListener listener
    ) {
        synchronized (listeners) {
            // allowedOriginRules is ignored, so any origin reaches the listener, unlike
            // WebViewCompat, which exposes the object only to matching frames.
            listeners.computeIfAbsent(webView, w -> new HashMap<>()).put(jsObjectName, listener);
        }
    }

    @Implementation
    protected static void removeWebMessageListener(WebView webView, String jsObjectName) {
        synchronized (listeners) {
            Map<String, WebViewCompat.WebMessageListener> byName = listeners.get(webView);
            if (byName != null) byName.remove(jsObjectName);
        }
    }

    /** Posts data from the main frame of the page at origin to the listener named jsObjectName. */
    public static void postWebMessage(WebView webView, String jsObjectName, String data, String origin, ReplyProxy replyProxy) {
        WebViewCompat.WebMessageListener listener;
        synchronized (listeners) {
            Map<String, WebViewCompat.WebMessageListener> byName = listeners.get(webView);
            listener = byName == null ? null : byName.get(jsObjectName);
        }
        if (listener == null) throw new IllegalStateException("No web message listener " + jsObjectName);
        listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), true, replyProxy);
    }

    public static void reset() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
