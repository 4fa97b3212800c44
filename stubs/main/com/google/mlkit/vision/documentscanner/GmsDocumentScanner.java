// Stand-in for ML Kit's document scanner client (not served by the registry). The scanner itself is a
// camera UI hosted by Play services, which is not rebuilt: the scan intent is a PendingIntent for an
// activity intent that asks for a scan, and the host answers it (a run answers the activity's
// startIntentSenderForResult with a result intent whose ClipData lists the page images).
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    GmsDocumentScanner(GmsDocumentScannerOptions options) {}

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent("com.google.mlkit.vision.documentscanner.SCAN");
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
