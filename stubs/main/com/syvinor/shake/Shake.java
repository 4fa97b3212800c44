// Stands in for the bug-report SDK's runtime (com.syvinor.shake.Shake), which the project does not
// hold: it keeps what the app gives it (crash flags, the report configuration, the registered user's
// id and metadata, the screen it was last asked to show) and reports nothing; the SDK's own screens
// are not rebuilt.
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
    private static String userId;
    private static ShakeScreen shownScreen;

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

    public static void registerUser(String id) {
        userId = id;
    }

    /** Forgets the registered user: its id and its metadata. */
    public static void unregisterUser() {
        userId = null;
        userMetadata.clear();
    }

    /** Opens the SDK on the given screen; here only which screen is kept. */
    public static void show(ShakeScreen screen) {
        shownScreen = screen;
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

    public static String getUserId() {
        return userId;
    }

    public static ShakeScreen getShownScreen() {
        return shownScreen;
    }
}
