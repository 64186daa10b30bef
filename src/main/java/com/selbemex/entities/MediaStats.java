/*
 * Carries one stream's statistics as plain mutable fields. Each setter stores its argument as
 * given, with no range check or conversion, and each getter returns it unchanged. The units and
 * allowed values depend only on whoever fills the object, and toString renders all eleven fields
 * for logs.
 */
package com.selbemex.entities;

/**
 * Statistics of one media stream, as SELBEMEX.getMediaStatistics() lists them.
 */
public class MediaStats {
    private String uuid;
    /** "in" or "out". */
    private String direction;
    /** "audio", "video" or "presentation". */
    private String mediaType;
    private String resolution;
    private String codec;
    /**
     * An int, so a fractional rate has to be rounded by the caller before setFrameRate.
     */
    private int frameRate;
    /** kbps. */
    private int bitrate;
    /**
     * Packet counts are longs, like packetsLost, so totals past the int range still fit.
     */
    private long packets;
    private long packetsLost;
    /**
     * Kept as a double, and nothing here limits its range.
     */
    private double fractionLost;
    private int jitter;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public double getFractionLost() {
        return fractionLost;
    }

    public void setFractionLost(double fractionLost) {
        this.fractionLost = fractionLost;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not. A missing codec prints as
        // codec='null' and a rate of 30 as frameRate=30. The packets field has no getter, and this
        // is the one member that reads it.
        return "MediaStats{" +
                "uuid='" + uuid + '\'' +
                ", direction='" + direction + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", resolution='" + resolution + '\'' +
                ", codec='" + codec + '\'' +
                ", frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                ", packets=" + packets +
                ", packetsLost=" + packetsLost +
                ", fractionLost=" + fractionLost +
                ", jitter=" + jitter +
                '}';
    }
}
