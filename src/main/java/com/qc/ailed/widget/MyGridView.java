/*
 * Makes a GridView inside a scrolling parent take the full height of all its rows instead of a
 * single row.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures all its rows, so every cell shows inside a list or scroll view.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限制,展开全部的行
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MeasureSpec keeps the size in its low 30 bits, so MAX_VALUE >> 2 is the largest size it
        // can hold; AT_MOST with that size lets GridView report every row.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
