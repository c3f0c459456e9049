/*
 * Draws a round hue and saturation picker and turns touches into colours. onSizeChanged fits the
 * circle into the square view and builds the two shaders. onDraw paints the hue sweep, covers it
 * with a white-to-clear radial fade, then draws the cross at the point stored in hsv. Touches
 * write hsv through pickColor, notify the listener and redraw. setColor writes hsv from outside
 * without notifying, so hsv is the one state that both paths share.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: hue by the angle from the centre, saturation by the distance (white in the middle,
 * full colour at the rim), value always 1. A cross marks the colour held in hsv.
 */
public class HSVColorWheel extends View {
    /**
     * Hue goes clockwise from red at 3 o'clock, the same way atan2 turns with y pointing down.
     */
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    /**
     * Holds hue in degrees 0..360, saturation 0..1, and value; onDraw reads only the first two to
     * place the marker.
     */
    float[] hsv = {0, 0, 1f};
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint();
    private final int markerSize;
    private final int padding;
    private float centerX;
    private float centerY;
    private float radius;
    private ColorChangeListener listener;

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获得屏幕密度
        float density = context.getResources().getDisplayMetrics().density;
        markerSize = (int) (10 * density);
        markerPaint.setStrokeWidth(2 * density);
        // Half the marker size, so the cross arms at the rim stay inside the view.
        padding = markerSize / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // 正方形,保持圆形
        int min = Math.min(w, h);
        // An UNSPECIFIED spec of size 0 measures the view as 0 by 0, which onSizeChanged then
        // turns into a non-positive radius.
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f - padding;
        // RadialGradient throws for a radius of zero or less, so a view too small for the padding
        // gets no shaders and onDraw draws nothing.
        if (radius <= 0) {
            return;
        }
        huePaint.setShader(new SweepGradient(centerX, centerY, HUE_COLORS, null));
        // White fading out towards the rim lowers the saturation linearly with the distance.
        whitePaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);

        double angle = Math.toRadians(hsv[0]);
        // The inverse of pickColor: with radius 100, hue 90 and saturation 0.5, cos is 0 and sin
        // is 1, so the marker sits 50 px straight below the centre.
        float x = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
        float y = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
        canvas.drawLine(x - markerSize, y, x + markerSize, y, markerPaint);
        canvas.drawLine(x, y - markerSize, x, y + markerSize, markerPaint);
    }

    /**
     * Sets hue and saturation from a point of the view. A point outside the wheel gives the colour
     * on the rim in its direction.
     */
    private int pickColor(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // atan2 returns -180..180; a point straight above the centre gives -90, which is stored as
        // 270.
        hsv[0] = hue < 0 ? hue + 360 : hue;
        // Distance over radius, capped at 1: with radius 100, a touch 50 px out gives 0.5 and a
        // touch 150 px out gives 1.
        hsv[1] = Math.min((float) Math.sqrt(dx * dx + dy * dy) / radius, 1f);
        hsv[2] = 1f;
        return Color.HSVToColor(hsv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int color = pickColor(event.getX(), event.getY());
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                invalidate();
                // Returning true on ACTION_DOWN is what makes the view receive the MOVE events
                // that follow.
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Moves the marker to the hue and saturation of color without notifying the listener.
     */
    public void setColor(int color) {
        // colorToHSV also overwrites hsv[2], which drawing ignores; a grey or white colour has
        // saturation 0 and puts the marker at the centre.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
