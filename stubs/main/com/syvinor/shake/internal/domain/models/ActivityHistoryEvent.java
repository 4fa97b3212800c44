// Stands in for the bug-report SDK's runtime: the base of the events of a report's activity history.
package com.syvinor.shake.internal.domain.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public abstract class ActivityHistoryEvent implements Serializable {

    public enum EventType {
        SYSTEM
    }

    @Expose
    protected EventType eventType;

    @Expose
    protected String timestamp;

    public abstract String format();

    public abstract String getTimestamp();

    public abstract void setTimestamp(String timestamp);
}
