/*
 * Holds the conference's whiteboard, mark, layout, live and recording flags with read-only
 * getters; on a fresh instance every flag is false and uuid is null.
 */
package com.selbemex.entities;

/**
 * The conference's state (service_status reply and service_update event).
 */
public class ConferenceStatus {
    private String uuid;
    private boolean whiteboard;
    private boolean ismark;
    private boolean force_mcu_layout;
    private boolean live_status;
    private boolean record_status;

    /** Who started the whiteboard. */
    public String getUuid() {
        return uuid;
    }

    public boolean isWhiteboard() {
        return whiteboard;
    }

    public boolean isIsmark() {
        return ismark;
    }

    public boolean isForce_mcu_layout() {
        return force_mcu_layout;
    }

    public boolean isLive_status() {
        return live_status;
    }

    public boolean isRecord_status() {
        return record_status;
    }
}
