// Stand-in for ML Kit's document scanner client (not served by the registry). The scanner is a camera UI
// hosted by Play services, which this host lacks, so the scan intent is refused as Play services refuses it
// where the scanner module is unavailable: with a failed Task.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new IllegalStateException("The document scanner is unavailable on this device."));
    }
}
