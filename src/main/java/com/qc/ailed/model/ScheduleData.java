/*
 * Serializable schedule entry holding a label, start and end minutes, and a list of Resolution
 * segments. Each field is set through its setter: the ints default to 0 and the label and list to
 * null. Nothing relates the start to the end or to the segments.
 */
package com.qc.ailed.model;

import java.io.Serializable;
import java.util.List;

public final class ScheduleData implements Serializable {

    public final List<Resolution> getSegments() {
        return this.segments;
    }

    public final void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setSegments(List<Resolution> segments) {
        this.segments = segments;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public final int getStartMinute() {
        return this.startMinute;
    }

    public final int getEndMinute() {
        return this.endMinute;
    }

    private String label;
    private int startMinute;
    private int endMinute;
    private List<Resolution> segments;
}
