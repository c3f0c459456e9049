/*
 * An image view whose drawable acts as a colour wheel, with a thumb image the user drags across
 * it. Moves are clamped to a circle of the drawable's half height around (centerX, centerX), and
 * centerX is recalculated on each draw. During a drag, the colour under the thumb is reported as
 * onColorChanging; when the finger lifts, the same lookup is reported as onColorSelected. The
 * thumb position is read directly as bitmap pixel coordinates, with no scaling.
 */
package com.qc.ailed.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qc.ailed.R;

public class ColorPickerView extends AppCompatImageView {
    float centerX;
    float radius;
    PointF thumbPosition;
    private Bitmap thumbBitmap;
    Paint paint;
    Bitmap colorMap;
    Context context;
    Canvas canvas;
    boolean moved;
    float wheelRadius;
    private OnColorPickListener listener;

    /**
     * callback when a color has been selected
     */
    public interface OnColorPickListener {
        void onColorSelected(int red, int green, int blue);

        void onColorChanging(int red, int green, int blue);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pickup);
        // Half the thumb image's width is used to offset the drawing, so the thumb image is
        // centred on thumbPosition.
        radius = thumbBitmap.getWidth() / 2;
        paint = new Paint();
        thumbPosition = new PointF();
        // This requires the drawable set on the view to be a BitmapDrawable; its pixels are what
        // colorAt samples.
        colorMap = ((BitmapDrawable) getDrawable()).getBitmap();
        wheelRadius = colorMap.getHeight() / 2;
        // The thumb starts at (wheelRadius, wheelRadius), the centre of the colour bitmap.
        thumbPosition.x = wheelRadius;
        thumbPosition.y = wheelRadius;
    }


    private void moveThumb(float x, float y) {
        float difX = x - centerX;
        float difY = y - centerX;
        float dis = (float) Math.sqrt(difX * difX + difY * difY);

        if (dis > wheelRadius) {
            // Points outside the circle are scaled back onto its edge along the same direction.
            // For example, with centerX 100 and wheelRadius 100, a touch at (300,100) has dis 200
            // and becomes (200,100). centerX serves as both centre coordinates, and it stays 0
            // until the first onDraw.
            x = (x - centerX) * wheelRadius / dis + centerX;
            y = (y - centerX) * wheelRadius / dis + centerX;
        }

        thumbPosition.x = x;
        thumbPosition.y = y;
        moved = true;
    }

    public int colorAt(float x, float y) {
        Bitmap bitmap = colorMap;
        int xPos = (int) x;
        int yPos = (int) y;
        // Coordinates are clamped into the bitmap, so any thumb position gives a pixel; for
        // example, x -5 reads column 0 and x equal to the width reads the last column.
        xPos = xPos < 0 ? 0 : xPos;
        yPos = yPos < 0 ? 0 : yPos;
        xPos = xPos >= bitmap.getWidth() ? bitmap.getWidth() - 1 : xPos;
        yPos = yPos >= bitmap.getHeight() ? bitmap.getHeight() - 1 : yPos;
        return bitmap.getPixel(xPos, yPos);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        // centerX is refreshed on every draw from the current width; moveThumb relies on this
        // value.
        centerX = getWidth() / 2;
        canvas.drawBitmap(thumbBitmap, thumbPosition.x - radius, thumbPosition.y - radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();        //get x position of touch
        float y = event.getY();        //get y position of touch

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveThumb(x, y);
                // The colour is sampled at the clamped thumb position rather than at the raw touch
                // point.
                int color = colorAt(thumbPosition.x, thumbPosition.y);

                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                if (listener != null) {
                    listener.onColorChanging(red, green, blue);
                }
                // moveThumb always sets moved, so every move is redrawn; the flag is cleared
                // before invalidating.
                if (moved) {
                    moved = !moved;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_DOWN is not handled, so a tap without movement reports the previous thumb
                // position on release.
                color = colorAt(thumbPosition.x, thumbPosition.y);

                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);
                if (listener != null) {
                    listener.onColorSelected(red, green, blue);
                }
                break;
        }
        return true;
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }
}
