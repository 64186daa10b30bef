package com.selbemex.entities;

import android.view.View;

/**
 * One tile of the meeting screen: a participant and the view that shows it.
 */
public class People {
    private String uuid;
    private String name;
    private String streamURL;
    private View peopleView;
    /**
     * Shown in the big (full or 4/5) area rather than the small column.
     */
    private boolean big;
    private boolean mute;

    public People(String uuid, String name, String streamURL, View peopleView, boolean big) {
        this.uuid = uuid;
        this.name = name;
        this.streamURL = streamURL;
        this.peopleView = peopleView;
        this.big = big;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public View getPeopleView() {
        return peopleView;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public boolean isBig() {
        return big;
    }

    public void setBig(boolean big) {
        this.big = big;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
