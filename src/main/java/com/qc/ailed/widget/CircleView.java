/*
 * A text view that is forced to be square and draws an opaque green, anti-aliased circle outline
 * over its text. The stroke width is scaled from 3 through CommonUtils.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.qc.ailed.util.CommonUtils;

public class CircleView extends AppCompatTextView {
    int color = 0xff00ff00;
    Paint paint;
    float radiusScale = 1f;
    float inset = 0f;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inset = CommonUtils.INSTANCE.applyScale(0);

        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // STROKE style draws only the outline, so the text underneath stays visible.
        paint.setStrokeWidth(CommonUtils.INSTANCE.applyScale(3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = (int) (getWidth() - inset);
        int h = (int) (getHeight() - inset);
        // radius is half the diagonal. Halving its square and taking the root gives
        // diagonal/(2√2), which for a square is half the side. For example, a 100x100 view has a
        // diagonal of 141.42, so radius is 70.71, skewed is 2500 and the drawn radius is 50.
        double radius = Math.sqrt(w * w + h * h) / 2;
        double skewed = radius * radius / 2.0;
        double skewedRadius = Math.sqrt(skewed) * radiusScale;
        canvas.drawCircle(w / 2, h / 2, (float) (skewedRadius), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(w, h);
        // Both sides take the smaller of the two spec sizes, ignoring the spec modes, so onDraw
        // always works on a square.
        setMeasuredDimension(min, min);
    }
}
