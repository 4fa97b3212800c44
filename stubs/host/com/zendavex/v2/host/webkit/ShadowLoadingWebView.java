// Stands in for the Chromium WebView's page loading, which Robolectric's WebView does not do: a page
// handed to loadUrl or loadDataWithBaseURL finishes loading on the main looper (the client's
// onPageStarted, progress 100, onPageFinished), as a device reports it; and it is measured to the
// size and frame its parent gives it. No page content is fetched
// or rendered. Robolectric already shadows WebView, so a run names this one in
// @Config(shadows = ...).
package com.zendavex.v2.host.webkit;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import static org.robolectric.util.reflector.Reflector.reflector;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        finishLoading(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        finishLoading(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finishLoading(baseUrl);
    }

    /** Takes the size its parent offers, as the Chromium WebView does (Robolectric's stays 0 x 0). */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
            ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
            ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    /** Takes the frame its parent lays it out in (Robolectric's keeps none). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    private void finishLoading(String url) {
        progress = 0;
        // The client gets onPageStarted and onPageFinished in one posted task, and no
        // WebChromeClient hears onProgressChanged, unlike the Chromium WebView, which reports
        // progress in steps.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageStarted(webView, url, null);
            progress = 100;
            if (client != null) client.onPageFinished(webView, url);
        });
    }
}
