/*
 * Serializable entry with a title fixed at construction, a subtitle that can be replaced later,
 * and a selected flag that starts false and changes only through its setter.
 */
package com.qc.ailed.model;

import java.io.Serializable;

public final class Option implements Serializable {
    private  String title;
    private  String subtitle;
    private  boolean selected;

    public Option(String title, String subtitle){
        this.title = title;
        this.subtitle = subtitle;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

}
