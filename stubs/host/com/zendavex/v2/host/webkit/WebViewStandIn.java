// Stands in for the device's installed Android System WebView package, which Robolectric does not
// have (WebView.getCurrentWebViewPackage() is null there; Capacitor's Bridge reads its version).
// A run calls install() in its setup, before a Capacitor Bridge starts; the message listener and
// service worker parts are the shadows beside this file.
package com.zendavex.v2.host.webkit;

import android.content.pm.PackageInfo;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStandIn {
    private WebViewStandIn() {}

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        // A release with WEB_MESSAGE_LISTENER (Chromium 84 and later).
        info.versionName = "84.0.4147.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
