/*
 * Callback taking the WheelView, its string list and a position index.
 */
package com.qc.ailed.listener;

import com.qc.ailed.widget.WheelView;

import java.util.List;

public interface OnWheelSelectedListener {
    void onWheelSelected(WheelView picker, List<String> data, int position);
}
