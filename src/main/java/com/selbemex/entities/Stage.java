package com.selbemex.entities;

/**
 * One entry of the server's "stage" event: a participant on stage and whether it is speaking.
 */
public class Stage {
    private String participant_uuid;
    private int stage_index;
    private int vad;
}
