/*
 * Pairs a stroke's points with its pen color and width, plus two values filled in later: cmdid
 * stays 0 until setCmdid and path stays null until setPath. The local flag, the points list, the
 * color and the width are fixed at construction.
 */
package com.selbemex.entities;

import android.graphics.Path;

import java.util.List;

/**
 * A stroke on the whiteboard view: drawn here (local) or received, with the server's cmdid once
 * known.
 */
public class Strokes {
    private boolean local;
    private int cmdid;
    private List<Point> points;
    private Path path;
    private int color;
    private float width;

    /**
     * Keeps the caller's list itself, so points added to it later show up in getPoints.
     */
    public Strokes(boolean local, List<Point> points, int color, float width) {
        this.local = local;
        this.points = points;
        this.color = color;
        this.width = width;
    }

    public boolean isLocal() {
        return local;
    }

    public int getCmdid() {
        return cmdid;
    }

    public void setCmdid(int cmdid) {
        this.cmdid = cmdid;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
