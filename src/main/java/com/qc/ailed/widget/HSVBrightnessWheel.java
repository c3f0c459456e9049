/*
 * Draws a padded, square wheel image with a cross-shaped marker whose angle is the hue in hsv[0]
 * and whose distance from the centre is the fixed saturation hsv[1] times outerRadius. Touch drags
 * set the hue. onSizeChanged computes wheelRect and radius and loads the image through
 * updateBitmap, and onDraw depends on both. pickColor turns a touch point into a hue, setAngle
 * sets the hue directly, and the listener is told of each touch-driven change in whole degrees.
 */
package com.qc.ailed.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qc.ailed.R;
import com.qc.ailed.util.BitmapUtil;

@SuppressLint("Instantiatable")
public class HSVBrightnessWheel extends View {
    private final Context context;
    private int cellSize;
    private int[] cellColors;
    private int[] bitmapPixels;
    private Bitmap wheelBitmap;
    private int cols;
    private int rows;
    private float outerRadius;
    private float innerRadius;
    private float radius;
    private float gridRadius;
    private float ringWidth;

    /**
     * Only hsv[0] changes; saturation 0.9 sets the marker's distance and value 1 is used only by
     * pickColor's colour.
     */
    float[] hsv = {0, 0.9f, 1f};
    private int padding;
    private int markerSize;
    private Paint markerPaint = new Paint();
    private Point markerPointInit = new Point();
    private AngleListener listener;
    private Rect wheelRect;

    public HSVBrightnessWheel(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        // 获得屏幕密度
        float density = context.getResources().getDisplayMetrics().density;
        // With a density of 2.0, cellSize is 4 px, markerSize is 20 px and padding is 10 px. Half
        // a marker of padding leaves room for the cross's arms near the edge.
        cellSize = (int) (2 * density);
        markerSize = (int) (10 * density);
        markerPaint.setStrokeWidth(cellSize);
        padding = markerSize / 2;
    }

    private void updateBitmap() {
        if (!this.isInEditMode()) {
            // Outside edit mode, this replaces the blank bitmap from onSizeChanged with the wheel
            // image; onDraw scales it into wheelRect.
            wheelBitmap = BitmapUtil.INSTANCE.decodeResource(getContext(), R.drawable.black_l);
        }
        invalidate();
    }

    public int pickColor(int x, int y, float[] hsv) {
        // The wheel's centre is at padding + radius, as onDraw places it.
        int cx = (int) (x - padding - radius);
        int cy = (int) (y - padding - radius);
        double d = Math.sqrt(cx * cx + cy * cy);
        // atan2 gives -180 to 180 degrees, and adding 180 maps this to 0 to 360. A touch straight
        // right of the centre gives hue 180, and one straight below gives 270. The return value is
        // the full colour, but only the hue written into hsv is used by onTouchEvent.
        hsv[0] = (float) (Math.atan2(cy, cx) / Math.PI * 180) + 180;
        StringBuilder builder = new StringBuilder();
        builder.append("---------hsv[0]:");
        builder.append(String.valueOf(hsv[0]));
        builder.append("---------hsv[1]:");
        builder.append(String.valueOf(hsv[1]));
        return Color.HSVToColor(hsv);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (wheelBitmap != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(wheelBitmap, null, wheelRect, paint);

            double angle = hsv[0] / 180 * (float) Math.PI;
            // The negated cosine and sine undo the 180-degree shift in pickColor, so the marker
            // lands in the touched direction. For example, hue 180 gives angle π and a positive
            // cx, which places the marker to the right of the centre.
            double cx = -Math.cos(angle) * hsv[1] * outerRadius;
            double cy = -Math.sin(angle) * hsv[1] * outerRadius;
            // Offsets are added to radius and to wheelRect's corner, which puts the wheel's centre
            // at padding + radius.
            markerPointInit.x = wheelRect.left + (int) (radius + cx);
            markerPointInit.y = wheelRect.top + (int) (radius + cy);

            canvas.drawLine(markerPointInit.x - markerSize, markerPointInit.y, markerPointInit.x + markerSize, markerPointInit.y, markerPaint);
            canvas.drawLine(markerPointInit.x, markerPointInit.y - markerSize, markerPointInit.x, markerPointInit.y + markerSize, markerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(w, h);
        // Both sides take the smaller spec size, so wheelRect and radius describe a square.
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This needs w and h above 2·padding, or createBitmap fails on a size of zero or less. For
        // example, a 300 px view gives a 280 px wheelRect, a radius of 140 and an outerRadius of
        // 135.8.
        wheelRect = new Rect(padding, padding, w - padding, h - padding);
        wheelBitmap = Bitmap.createBitmap(w - padding * 2, h - padding * 2, Bitmap.Config.ARGB_8888);
        radius = Math.min(wheelRect.width(), wheelRect.height()) / 2;
        // Using 0.97 of the radius keeps the marker's centre just inside the wheel's rim.
        outerRadius = radius * 0.97f;
        cols = wheelRect.width() / cellSize;
        rows = wheelRect.height() / cellSize;
        gridRadius = Math.min(cols, rows) / 2;
        innerRadius = gridRadius * 0.97f;
        ringWidth = gridRadius - innerRadius;

        cellColors = new int[cols * rows];
        bitmapPixels = new int[wheelRect.width() * wheelRect.height()];
        updateBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The hue is updated only while a listener is set; without one, the touch still
                // redraws but the marker stays put.
                if (listener != null) {
                    pickColor((int) event.getX(), (int) event.getY(), hsv);
                    listener.onAngleChanged((int) hsv[0]);
                }
                invalidate();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    public void setAngle(int angle) {
        // Takes degrees in the 0 to 360 range that pickColor produces, and redraws the marker at
        // that hue.
        this.hsv[0] = angle;
        invalidate();
    }

    public void setListener(AngleListener listener) {
        this.listener = listener;
    }

    public interface AngleListener {
        void onAngleChanged(int angle);
    }
}
