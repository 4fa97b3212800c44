/*
 * Bridges the shake reporting SDK to the web layer as a Capacitor plugin. load switches on crash
 * reporting and sets the report configuration once; the user methods turn call options into a
 * string map for Shake.updateUserMetadata, show opens a screen, and toggleShake changes shake
 * invocation and its threshold. Every method resolves its call except updateUserMetadata without
 * metadata, which rejects.
 */
package com.zendavex.v2;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.syvinor.shake.Shake;
import com.syvinor.shake.ShakeScreen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

@CapacitorPlugin(name = "SyviNor")
public class SyviNorPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
        // Runs on plugin load, so these values replace whatever the configuration held before; NEW
        // as the default screen matches the default option of show.
        Shake.setCrashReportingEnabled(true);
        Shake.setAskForCrashDescription(true);
        Shake.getReportConfiguration().setConsoleLogsEnabled(true);  
        Shake.getReportConfiguration().setEnableActivityHistory(true);  
        Shake.getReportConfiguration().setEnableBlackBox(true);  
        Shake.getReportConfiguration().setSensitiveDataRedactionEnabled(true);  
        Shake.getReportConfiguration().setInvokeShakeOnScreenshot(false);  
        Shake.getReportConfiguration().setInvokeShakeOnShakeDeviceEvent(true);  
        Shake.getReportConfiguration().setDefaultScreen(ShakeScreen.NEW); 
    }

    @PluginMethod()
    public void registerUser(PluginCall call) {
        String userId = call.getString("userId");
        String userEmail = call.getString("email");
        String userFullName = call.getString("name");

        Map<String, String> metadata = new HashMap<>();

        if (userFullName != null) {
            // Limit 2 splits at the first space only: "Jo Ann Lee" gives first_name "Jo" and
            // last_name "Ann Lee", "Jo" gives only first_name, and " Jo" gives an empty
            // first_name.
            String[] userNameSplit = userFullName.split(" ", 2);
            if (userNameSplit.length > 1) {
                metadata.put("first_name", userNameSplit[0]);
                metadata.put("last_name", userNameSplit[1]);
            } else if (userNameSplit.length == 1) {
                metadata.put("first_name", userNameSplit[0]);
            }
        }

        if (userEmail != null) {
            metadata.put("email", userEmail);
        }
        // userId is passed on even when null, and the metadata map is empty when neither name nor
        // email was given.
        Shake.registerUser(userId);
        Shake.updateUserMetadata(metadata);
        call.resolve();
    }

    private void setupShakeHome() {
    }

    private void setupShakeForm() {
    }

    @PluginMethod()
    public void setUserEmail(PluginCall call) {
        String userEmail = call.getString("email");
        // Without an email nothing is sent, yet the call still resolves.
        if (userEmail != null) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put("email", userEmail);
            Shake.updateUserMetadata(metadata);
        }
        call.resolve();
    }

    @PluginMethod()
    public void unregisterUser(PluginCall call) {
        Shake.unregisterUser();
        call.resolve();
    }

    @PluginMethod()
    public void updateUserMetadata(PluginCall call) {
        JSObject userMetadata = call.getObject("metadata");
        if (userMetadata == null) {
            // A missing metadata object is the only case in which this plugin rejects a call.
            call.reject("metadata is required");
            return;
        }
        Map<String, String> metadata = new HashMap<>();
        // Every value is read as a string.
        Iterator<String> keys = userMetadata.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            metadata.put(key, userMetadata.getString(key));
        }
        Shake.updateUserMetadata(metadata);
        call.resolve();
    }

    @PluginMethod()
    public void show(PluginCall call) {
        ShakeScreen screenToShow = ShakeScreen.HOME;
        // "new", and a missing option, which defaults to "new", pick NEW; any other option picks
        // HOME.
        String option = call.getString("option", "new");
        // Objects.equals is case-sensitive, so "New" opens HOME.
        if (Objects.equals(option, "new")) {
            screenToShow = ShakeScreen.NEW;
        }
        Shake.show(screenToShow);
        call.resolve();
    }

    @PluginMethod()
    public void toggleShake(PluginCall call) {
        // Missing options default to enabled and 600, the threshold the configuration starts with;
        // the threshold is written even when shake is turned off.
        Boolean enabled = call.getBoolean("shakeEnabled", true);
        int shakeThreshold = call.getInt("shakeThreshold", 600);
        Shake.getReportConfiguration().setInvokeShakeOnShakeDeviceEvent(enabled);
        Shake.getReportConfiguration().setShakingThreshold(shakeThreshold);
        call.resolve();
    }
}
