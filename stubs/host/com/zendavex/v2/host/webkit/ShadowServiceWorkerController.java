// Stands in for the Chromium WebView's service worker controller, which Robolectric's WebView lacks
// (its getInstance() asks for a WebView provider and throws): one controller that keeps the client
// it is given, so a run can hand it service worker requests.
package com.zendavex.v2.host.webkit;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static StandInController instance;

    public static class StandInController extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("No service worker settings in the stand-in");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) instance = new StandInController();
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }
}
