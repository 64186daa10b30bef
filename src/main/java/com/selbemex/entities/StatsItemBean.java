/*
 * Holds one display row in which every column except fractionLost is text, so any number
 * formatting or unit must be applied before the setters, which store values as given. fractionLost
 * stays a double, the one field a caller can still compare as a number.
 */
package com.selbemex.entities;

/**
 * One row of the media statistics table, already formatted for display.
 */
public class StatsItemBean {
    private String terminal;
    private String chanel;
    private String codec;
    private String resolution;
    private String frameRate;
    private String bitRate;
    private String jitter;
    /**
     * Text, unlike fractionLost, so a count has to be formatted before setPacketsLost.
     */
    private String packetsLost;
    /**
     * Share of packets lost in the last interval, 0 to 1.
     */
    private double fractionLost;

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getChanel() {
        return chanel;
    }

    public void setChanel(String chanel) {
        this.chanel = chanel;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public String getBitRate() {
        return bitRate;
    }

    public void setBitRate(String bitRate) {
        this.bitRate = bitRate;
    }

    public String getJitter() {
        return jitter;
    }

    public void setJitter(String jitter) {
        this.jitter = jitter;
    }

    public String getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(String packetsLost) {
        this.packetsLost = packetsLost;
    }

    public double getFractionLost() {
        return fractionLost;
    }

    /**
     * Stored as given; a value outside 0 to 1 is neither rejected nor clamped.
     */
    public void setFractionLost(double fractionLost) {
        this.fractionLost = fractionLost;
    }
}
