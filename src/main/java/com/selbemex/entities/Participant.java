package com.selbemex.entities;

/**
 * A meeting participant, as the conference server sends it (participant_* events); fields are
 * named as the JSON keys.
 */
public class Participant {
    private String uuid;
    private String display_name;
    /** "chair" or "guest". */
    private String role;
    private String overlay_text;
    /** "YES" or "NO". */
    private String is_muted;
    /** -1 when the event has no hand_time. */
    private double hand_time;

    public String getUuid() {
        return uuid;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getRole() {
        return role;
    }

    public String getOverlay_text() {
        return overlay_text;
    }

    public String getIs_muted() {
        return is_muted;
    }

    public void setHand_time(double hand_time) {
        this.hand_time = hand_time;
    }
}
