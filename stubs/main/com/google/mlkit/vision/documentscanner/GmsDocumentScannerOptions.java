// Stand-in for ML Kit's document scanner options (com.google.mlkit:play-services-mlkit-document-scanner,
// not served by the registry): the builder NativeImageCaptureActivity calls. Nothing reads the options
// (the scanner UI is the host's), so none are kept.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;

    private GmsDocumentScannerOptions() {}

    public static class Builder {
        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setPageLimit(int limit) {
            return this;
        }

        public Builder setResultFormats(int format, int... more) {
            return this;
        }

        public Builder setScannerMode(int mode) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions();
        }
    }
}
