/*
 * A text view that draws a one-pixel frame on top of its normal text rendering, in a colour taken
 * from a layout attribute.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.qc.ailed.R;

public class BorderTextView extends AppCompatTextView {

    int borderColor;

    public BorderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        // Reads index 0 of the BorderTextView styleable; when that attribute is absent, the frame
        // is opaque white.
        borderColor = a.getColor(0, 0xffffffff);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setColor(borderColor);
        // The four lines run along coordinates 0 and width-1 or height-1, so the frame sits on the
        // view's outermost pixels. For example, a 100x40 view gets lines ending at x 99 and y 39.
        // A default Paint has stroke width 0, which draws a hairline.
        canvas.drawLine(0, 0, getWidth() - 1, 0, p);
        canvas.drawLine(0, 0, 0, getHeight() - 1, p);
        canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, p);
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, p);
    }
}
