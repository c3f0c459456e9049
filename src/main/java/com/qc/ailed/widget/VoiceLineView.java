/*
 * Draws a thin grey baseline across the middle and a thicker cyan segment centred on it, whose
 * length follows the last value given to setVolume. setVolume only stores the value and requests a
 * redraw; onDraw does the scaling.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the microphone level as a horizontal line across the middle, growing from the centre
 * with the volume. A thin line marks the full width.
 */
public class VoiceLineView extends View {
    /**
     * The loudest level drawn, in dB; the disco tab treats 45 dB as full brightness.
     */
    private static final int MAX_VOLUME = 45;

    private int volume;
    private final Paint basePaint = new Paint();
    private final Paint levelPaint = new Paint();

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        basePaint.setColor(0xff888888);
        basePaint.setStrokeWidth(density);
        levelPaint.setColor(0xff00bcd4);
        levelPaint.setStrokeWidth(4 * density);
    }

    public void setVolume(int db) {
        this.volume = db;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY, getWidth(), centerY, basePaint);
        // The level is capped at MAX_VOLUME and scaled in float, so small levels don't round to 0.
        // For a 400 px wide view at 18 dB, half is 200 * 18 / 45 = 80, giving a line from 120 to
        // 280; 45 dB or more spans the full width.
        float half = centerX * Math.min(volume, MAX_VOLUME) / MAX_VOLUME;
        canvas.drawLine(centerX - half, centerY, centerX + half, centerY, levelPaint);
    }
}
