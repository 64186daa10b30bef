package com.selbemex.entities;

import java.util.List;

/**
 * One whiteboard stroke as the server stores it: pen, the size of the board it was drawn on, and
 * its points.
 */
public class WhiteboardPayload {
    private float penWidth;
    /** "#aarrggbb". */
    private String penColor;
    private int width;
    private int height;
    private List<Point> array;

    public float getPenWidth() {
        return penWidth;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public String getPenColor() {
        return penColor;
    }

    public void setPenColor(String penColor) {
        this.penColor = penColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<Point> getArray() {
        return array;
    }

    public void setArray(List<Point> array) {
        this.array = array;
    }
}
