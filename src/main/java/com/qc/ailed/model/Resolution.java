/*
 * Serializable, mutable pair of int width and height; ScheduleData keeps a list of them as its
 * segments, and nothing here checks the values.
 */
package com.qc.ailed.model;

import java.io.Serializable;

public final class Resolution implements Serializable {
    private int width;
    private int height;

    public Resolution(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }


}
