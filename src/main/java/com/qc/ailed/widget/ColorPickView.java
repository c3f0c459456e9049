/*
 * A fixed-size circular colour palette that the user picks from by dragging a round indicator. The
 * constructors read size and colour attributes and scale the palette image to a 2·radius square,
 * so view coordinates index its pixels directly. Touch moves the indicator: inside the inner
 * circle it follows the finger, and beyond it the indicator is pinned to that circle's edge. After
 * each move, the pixel under the indicator is reported to the listener. Static helpers compute the
 * angle and distance the touch handling needs.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qc.ailed.R;

public class ColorPickView extends View {

    private int indicatorColor; //指示点颜色
    private int radius;//整个圆形取色板的半径
    private int thumbRadius;//指示点半径
    private Context context;
    /**
     * Holds the distance computed by the most recent touch event; it is recomputed on every DOWN
     * and MOVE.
     */
    private int distance;//在onTouch事件中用来保存“手指点击”位置点和圆心的距离
    private Point indicatorPosition;//指示点的坐标
    private Paint bitmapPaint;//用来画Bitmap
    private Paint indicatorPaint;//用来画指示点
    private Bitmap paletteBitmap;//圆形取色板Bitmap
    private Point center;//保存圆心坐标

    public ColorPickView(Context context) {
        super(context);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs);
    }

    public ColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.color_picker);
        try {
            // Attribute indices follow the color_picker styleable. Defaults are a palette radius
            // of 100 px, an indicator radius of 10 px and a white indicator.
            this.radius = typedArray.getDimensionPixelOffset(2, 100);
            this.thumbRadius = typedArray.getDimensionPixelOffset(1, 10);
            this.indicatorColor = typedArray.getColor(0, Color.WHITE);
        } finally {
            typedArray.recycle();
        }
        this.paletteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.palette);
        // Scaling to exactly 2·radius makes the bitmap fill the measured view, so any point within
        // the view is a valid getPixel index.
        this.paletteBitmap = Bitmap.createScaledBitmap(paletteBitmap, radius * 2, radius * 2, false);
        this.center = new Point(radius, radius);
        // The indicator starts at the centre, which is (radius, radius) in view coordinates.
        this.indicatorPosition = new Point(center);
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.indicatorPaint = new Paint();
        this.indicatorPaint.setColor(indicatorColor);
    }

    /**
     * 数学知识，用来生成位点x,y的
     *
     * @param start 圆心坐标
     * @param end   手指事件坐标
     * @return 返回夹角余弦弧度
     */
    public static float angleBetween(Point start, Point end) {
        float difX = end.x - start.x;
        float difY = end.y - start.y;
        float distance = (float) Math.sqrt(difY * difY + difX * difX);
        // acos gives 0 to π, and the sign flip below extends this to -π to π because screen y
        // grows downward. For example, centre (100,100) and end (100,50) give acos(0)=π/2, which
        // is negated to -π/2. Coinciding points give 0/0, so the result is NaN.
        float result = (float) Math.acos(difX / distance);
        if (end.y < start.y) {
            result = -1 * result;
        }
        return result;
    }

    /**
     * 获取两点间的距离
     */
    public static int distance(float x0, float y0, float x1, float y1) {
        // The result is truncated to an int; for example, (0,0) to (3,4) gives 5, and (0,0) to
        // (1,1) gives 1.
        return (int) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    public static Point pointOnCircle(Point center, Point end, int distance) {
        float radians = angleBetween(center, end);
        // Both coordinates of the result start from center.x, offset by distance·cos and
        // distance·sin of the angle; in this view center.x and center.y are both radius. Each
        // offset is truncated to an int.
        int x = center.x + (int) (distance * Math.cos(radians));
        int y = center.x + (int) (distance * Math.sin(radians));
        return new Point(x, y);
    }

    public int getCenterColor() {
        // Reads the palette pixel at the fixed centre, not at the indicator.
        return paletteBitmap.getPixel(center.x, center.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(paletteBitmap, 0, 0, this.bitmapPaint);
        canvas.drawCircle(this.indicatorPosition.x, this.indicatorPosition.y, this.thumbRadius, this.indicatorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the radius attribute; the parent's measure specs are ignored.
        setMeasuredDimension(radius * 2, radius * 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 当“手指”位置点和圆心的距离大于画板的半径，
                // 则不处理
                distance = distance(event.getX(), event.getY(), this.center.x, this.center.y);
                // The limit keeps the whole indicator on the palette. With radius 100 and
                // thumbRadius 10, a press at distance 95 is beyond 90, so it returns early without
                // a redraw. A press inside the limit does not move the indicator; only MOVE does.
                if (distance > (this.radius - this.thumbRadius)) {
                    return true;
                } else {
                    break;
                }
            case MotionEvent.ACTION_MOVE:

                distance = distance(event.getX(), event.getY(), this.center.x, this.center.y);
                if (distance <= (this.radius - this.thumbRadius)) {
                    indicatorPosition.set((int) event.getX(), (int) event.getY());
                } else {

                    // Outside the limit, the indicator is placed on the circle of radius
                    // radius-thumbRadius along the finger's direction, so it stays on the edge
                    // while the finger is off the palette.
                    indicatorPosition = pointOnCircle(center, new Point((int) event.getX(), (int) event.getY()), this.radius
                            - this.thumbRadius);
                }
                // The reported colour is the palette pixel under the indicator's new position,
                // sent on every move event.
                listener.onColorChanged(paletteBitmap.getPixel(indicatorPosition.x, indicatorPosition.y));

                break;
            default:
                break;
        }

        invalidate();
        return true;
    }

    // 定义颜色改变的接口
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
