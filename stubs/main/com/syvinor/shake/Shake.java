// Stands in for the bug-report SDK's runtime (com.syvinor.shake.Shake), which the project does not
// hold: it keeps what the app gives it (crash flags, the report configuration, user metadata) and
// reports nothing.
package com.syvinor.shake;

import java.util.HashMap;
import java.util.Map;

public final class Shake {

    private static final ShakeGlobalReportConfiguration reportConfiguration =
        new ShakeGlobalReportConfiguration() {
            @Override
            public void onGlobalConfigurationChanged() {}

            @Override
            public void onScreenRecordingConfigurationChanged() {}

            @Override
            public void onShakeThresholdConfigurationChanged(int shakeThreshold) {}
        };
    private static final Map<String, String> userMetadata = new HashMap<>();
    private static boolean crashReportingEnabled = false;
    private static boolean askForCrashDescription = false;

    private Shake() {}

    public static ShakeGlobalReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public static void setCrashReportingEnabled(boolean enabled) {
        crashReportingEnabled = enabled;
    }

    public static void setAskForCrashDescription(boolean ask) {
        askForCrashDescription = ask;
    }

    /** Adds the given entries to the user's metadata; a key given again takes the new value. */
    public static void updateUserMetadata(Map<String, String> metadata) {
        userMetadata.putAll(metadata);
    }

    // Read-only views of the kept state, so a run can see what the app handed over.
    public static boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    public static boolean isAskForCrashDescription() {
        return askForCrashDescription;
    }

    public static Map<String, String> getUserMetadata() {
        return new HashMap<>(userMetadata);
    }
}
