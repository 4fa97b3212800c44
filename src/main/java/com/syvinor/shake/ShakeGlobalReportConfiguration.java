/*
 * Holds the report settings of the shake reporting module as plain fields, each read through a
 * getter and written through a setter. Most setters call one of three abstract hooks right after
 * storing the value, so a subclass hears of each change: screen recording and the shaking
 * threshold have hooks of their own, and the other notifying setters share
 * onGlobalConfigurationChanged. Home actions, home subtitle, form and theme start as null and are
 * filled lazily, because their getters and setters run a validate step that puts a default in
 * place of a missing value, so a getter can return something other than what a setter stored.
 */
package com.syvinor.shake;

import android.app.Application;

import com.syvinor.shake.actions.ShakeHomeAction;
import com.syvinor.shake.form.ShakeForm;
import com.syvinor.shake.internal.a;
import com.syvinor.shake.internal.utils.f;
import com.syvinor.shake.theme.ShakeTheme;

import java.util.ArrayList;

public abstract class ShakeGlobalReportConfiguration {

    private ShakeForm shakeForm = null;
    private ShakeTheme theme = null;
    private String homeSubtitle = null;
    private ArrayList<ShakeHomeAction> homeActions = null;
    private boolean showFloatingReportButton = false;
    private boolean invokeShakeOnShakeDeviceEvent = true;
    private boolean invokeShakeOnScreenshot = false;
    private boolean invokeShakeOnRightEdgePan = false;
    private boolean screenshotIncluded = true;
    /**
     * Default 600; setShakingThreshold stores any int without a range check and hands the stored
     * value to onShakeThresholdConfigurationChanged.
     */
    private int shakingThreshold = 600;
    private boolean enableBlackBox = true;
    private boolean enableActivityHistory = true;
    private boolean autoVideoRecording = false;
    private boolean enableSensitiveDataRedaction = true;
    private boolean enableConsoleLogs = true;
    private ShakeScreen defaultScreen = ShakeScreen.NEW;

    /**
     * Each hook is called synchronously inside the setter after the field is written, so a
     * subclass reading the getters from the hook sees the new value.
     */
    public abstract void onGlobalConfigurationChanged();

    public abstract void onScreenRecordingConfigurationChanged();

    public abstract void onShakeThresholdConfigurationChanged(int shakeThreshold);

    /**
     * A null list is filled from f.b only when an Application is available; the result, or the
     * caller's list, is then always run through f.a and its return value replaces the field, even
     * when the Application lookup gave null.
     */
    private void validateHomeActions() {
        Application application = a.b();

        if (application != null && this.homeActions == null) {
            this.homeActions = f.b(application.getApplicationContext());
        }

        this.homeActions = f.a(this.homeActions);
    }

    /**
     * Only null is replaced by the shake_sdk_home_subtitle resource; an empty string counts as set
     * and is kept.
     */
    private void validateHomeSubtitle() {
        Application application = a.b();

        if (application != null && this.homeSubtitle == null) {
            this.homeSubtitle = application.getString(R.string.shake_sdk_home_subtitle);
        }
    }

    /**
     * A form counts as missing when it is null or has zero components, and is replaced by the
     * default from f.a only when an Application is available; otherwise a null or empty form is
     * kept as is.
     */
    private void validateShakeForm() {
        Application application = a.b();

        if (application != null && (shakeForm == null || shakeForm.getComponents().size() == 0)) {
            // Set default shake form
            shakeForm = f.a(application.getApplicationContext());
        }

        // Runs for a form the caller supplied as well as for the default, as long as an
        // Application is available.
        if (application != null) {
            f.a(application.getApplicationContext(), shakeForm);
        }
    }

    /**
     * Unlike the other lazy defaults, the theme default does not wait for an Application.
     */
    private void validateShakeTheme() {
        if (theme == null) {
            theme = f.a();
        }
    }

    public ShakeScreen getDefaultScreen() {
        return defaultScreen;
    }

    /**
     * Each call re-runs validation, so repeated calls pass the stored list through f.a again.
     */
    public ArrayList<ShakeHomeAction> getHomeActions() {
        validateHomeActions();
        return this.homeActions;
    }

    public String getHomeSubtitle() {
        validateHomeSubtitle();

        return this.homeSubtitle;
    }

    public ShakeForm getShakeForm() {
        validateShakeForm();

        return this.shakeForm;
    }

    public int getShakingThreshold() {
        return shakingThreshold;
    }

    public ShakeTheme getTheme() {
        validateShakeTheme();

        return this.theme;
    }

    public boolean isAutoVideoRecording() {
        return autoVideoRecording;
    }

    public boolean isConsoleLogsEnabled() {
        return enableConsoleLogs;
    }

    public boolean isEnableActivityHistory() {
        return enableActivityHistory;
    }

    public boolean isEnableBlackBox() {
        return enableBlackBox;
    }

    public boolean isInvokeShakeOnRightEdgePan() {
        return invokeShakeOnRightEdgePan;
    }

    public boolean isInvokeShakeOnScreenshot() {
        return invokeShakeOnScreenshot;
    }

    public boolean isInvokeShakeOnShakeDeviceEvent() {
        return invokeShakeOnShakeDeviceEvent;
    }

    public boolean isScreenshotIncluded() {
        return screenshotIncluded;
    }

    public boolean isSensitiveDataRedactionEnabled() {
        return enableSensitiveDataRedaction;
    }

    public boolean isShowFloatingReportButton() {
        return showFloatingReportButton;
    }

    public void setAutoVideoRecording(boolean autoVideoRecording) {
        this.autoVideoRecording = autoVideoRecording;
        this.onScreenRecordingConfigurationChanged();
    }

    public void setConsoleLogsEnabled(boolean enableConsoleLogs) {
        this.enableConsoleLogs = enableConsoleLogs;
        this.onGlobalConfigurationChanged();
    }

    /**
     * Stores the value without calling any change hook, as setScreenshotIncluded also does.
     */
    public void setDefaultScreen(ShakeScreen defaultScreen) {
        this.defaultScreen = defaultScreen;
    }

    public void setEnableActivityHistory(boolean enableActivityHistory) {
        this.enableActivityHistory = enableActivityHistory;
        this.onGlobalConfigurationChanged();
    }

    public void setEnableBlackBox(boolean enableBlackBox) {
        this.enableBlackBox = enableBlackBox;
        this.onGlobalConfigurationChanged();
    }

    /**
     * Passing null asks for the default list, which the validate step fills when an Application is
     * available.
     */
    public void setHomeActions(ArrayList<ShakeHomeAction> homeActions) {
        this.homeActions = homeActions;
        validateHomeActions();
    }

    public void setHomeSubtitle(String homeSubtitle) {
        this.homeSubtitle = homeSubtitle;
        validateHomeSubtitle();
    }

    public void setInvokeShakeOnRightEdgePan(boolean invokeShakeOnRightEdgePan) {
        this.invokeShakeOnRightEdgePan = invokeShakeOnRightEdgePan;
        this.onGlobalConfigurationChanged();
    }

    public void setInvokeShakeOnScreenshot(boolean invokeShakeOnScreenshot) {
        this.invokeShakeOnScreenshot = invokeShakeOnScreenshot;
        this.onGlobalConfigurationChanged();
    }

    public void setInvokeShakeOnShakeDeviceEvent(boolean invokeShakeOnShakeDeviceEvent) {
        this.invokeShakeOnShakeDeviceEvent = invokeShakeOnShakeDeviceEvent;
        this.onGlobalConfigurationChanged();
    }

    public void setScreenshotIncluded(boolean screenshotIncluded) {
        this.screenshotIncluded = screenshotIncluded;
    }

    public void setSensitiveDataRedactionEnabled(boolean enableSensitiveDataRedaction) {
        this.enableSensitiveDataRedaction = enableSensitiveDataRedaction;
        this.onGlobalConfigurationChanged();
    }

    public void setShakeForm(ShakeForm shakeForm) {
        this.shakeForm = shakeForm;
        validateShakeForm();
    }

    public void setShakingThreshold(int shakingThreshold) {
        this.shakingThreshold = shakingThreshold;
        this.onShakeThresholdConfigurationChanged(this.shakingThreshold);
    }

    public void setShowFloatingReportButton(boolean showFloatingReportButton) {
        this.showFloatingReportButton = showFloatingReportButton;
        this.onGlobalConfigurationChanged();
    }

    public void setTheme(ShakeTheme theme) {
        this.theme = theme;
        validateShakeTheme();
    }
}
