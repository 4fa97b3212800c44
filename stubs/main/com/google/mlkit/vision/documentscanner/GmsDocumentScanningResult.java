// Stand-in for ML Kit's document scanning result (not served by the registry): the pages a scanner result
// intent carries, one image URI per ClipData item.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        ClipData clip = intent == null ? null : intent.getClipData();
        if (clip == null) {
            return null;
        }
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            pages.add(new Page(clip.getItemAt(i).getUri()));
        }
        return new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
