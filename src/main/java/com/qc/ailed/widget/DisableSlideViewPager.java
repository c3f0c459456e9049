package com.qc.ailed.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class DisableSlideViewPager extends ViewPager {
    // touch events are only handled while swiping is enabled
    private  boolean swipeEnabled = false;

    public DisableSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, returning false here and in onTouchEvent stops page swipes and lets the
        // touch go to other views. Call setSwipeEnabled(true) to allow swiping.
        return this.swipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled ? super.onTouchEvent(event) : false;
    }

    /**
     * Swiping starts disabled.
     */
    public final void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
