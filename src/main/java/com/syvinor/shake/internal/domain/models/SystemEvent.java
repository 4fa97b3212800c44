/*
 * Models an app lifecycle entry in the activity history: the three factories each create an event
 * typed SYSTEM, give it one of the state constants and stamp it with the string from e.a(), and
 * format renders that timestamp next to the state.
 */
package com.syvinor.shake.internal.domain.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvinor.shake.internal.utils.e;

import java.io.Serializable;

public class SystemEvent extends ActivityHistoryEvent implements Serializable {

    /**
     * The stored states are literal Activity lifecycle callback names, which format prints
     * unchanged.
     */
    public static final String STATE_APP_LAUNCHED = "onCreate";
    public static final String STATE_BACKGROUND = "onPause";
    public static final String STATE_FOREGROUND = "onResume";

    @Expose
    @SerializedName("state")
    private String state;

    public SystemEvent() {
        this.eventType = EventType.SYSTEM;
    }

    public static SystemEvent buildAppLaunchedSystemEvent() {
        return buildSystemEvent(STATE_APP_LAUNCHED);
    }

    public static SystemEvent buildBackgroundSystemEvent() {
        return buildSystemEvent(STATE_BACKGROUND);
    }

    public static SystemEvent buildForegroundSystemEvent() {
        return buildSystemEvent(STATE_FOREGROUND);
    }

    private static SystemEvent buildSystemEvent(String state) {
        SystemEvent systemEvent = new SystemEvent();
        systemEvent.setState(state);
        systemEvent.setTimestamp(e.a());

        return systemEvent;
    }

    @Override
    public String format() {
        // For a timestamp T and STATE_BACKGROUND this yields "T: App onPause"; a null state prints
        // as "null".
        return timestamp + ": App " + state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
