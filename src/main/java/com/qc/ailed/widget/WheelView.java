/*
 * A column of strings with touch-driven selection. selectedIndex and offsetY together place every
 * item: onDraw puts item i at the centre, plus (i - selectedIndex) rows, plus offsetY. Drag moves
 * add to offsetY and trade whole rows for index steps, so the index names the item nearest the
 * middle. Lifting the finger resets the offset and reports that index. setItems and
 * setSelectedItemIndex move the wheel without calling the listener.
 */
package com.qc.ailed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qc.ailed.listener.OnWheelSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of strings. The selected item sits in the middle row, highlighted, with two rows
 * above and below it. Dragging moves the items a row at a time; lifting the finger reports the
 * item in the middle.
 */
public class WheelView extends View {
    private static final int VISIBLE_ROWS = 5;

    /**
     * Held by reference; the listener receives this same list.
     */
    private List<String> items = new ArrayList<>();
    /**
     * The item in the middle row, and the index handed to the listener.
     */
    private int selectedIndex;
    private OnWheelSelectedListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float rowHeight;
    /**
     * How far the items are dragged from their rows, in pixels, less than half a row.
     */
    private float offsetY;
    /**
     * The Y of the previous touch event, so each MOVE adds only the distance moved since then.
     */
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        rowHeight = 40 * density;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setColor(0xff2196f3);
        selectedPaint.setTextSize(20 * density);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xff2196f3);
        linePaint.setStrokeWidth(density);
    }

    public void setItems(List<String> list, int index) {
        this.items = list;
        setSelectedItemIndex(index);
    }

    /**
     * Moves the wheel without notifying the listener.
     */
    public void setSelectedItemIndex(int i) {
        this.selectedIndex = i;
        this.offsetY = 0;
        invalidate();
    }

    public void setWheelViewSelectedListener(OnWheelSelectedListener l) {
        this.listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gives five rows
        int h = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        // resolveSize keeps an exact height, caps five rows at an AT_MOST limit, and uses five
        // rows when the height is unspecified; the width always takes the parent's size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, linePaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, linePaint);
        for (int i = 0; i < items.size(); i++) {
            // Example: rowHeight 40, height 200, selectedIndex 3 and no offset put item 2 at 60,
            // item 3 at 100 and item 4 at 140.
            float rowCenter = centerY + (i - selectedIndex) * rowHeight + offsetY;
            // Rows more than one row beyond either edge are skipped; partly visible rows are still
            // drawn.
            if (rowCenter < -rowHeight || rowCenter > getHeight() + rowHeight) {
                continue;
            }
            Paint paint = i == selectedIndex ? selectedPaint : textPaint;
            // drawText takes the baseline, so shift by the middle of the font
            float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(items.get(i), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                offsetY += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier items into the middle, dragging up the later ones.
                while (offsetY > rowHeight / 2 && selectedIndex > 0) {
                    selectedIndex--;
                    offsetY -= rowHeight;
                }
                // With an empty list, size() - 1 is -1, so neither loop moves the index.
                while (offsetY < -rowHeight / 2 && selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    offsetY += rowHeight;
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // settle on the middle row
                offsetY = 0;
                invalidate();
                // Only ACTION_UP reports; a cancelled gesture keeps the moved index but tells no
                // one.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !items.isEmpty()) {
                    listener.onWheelSelected(this, items, selectedIndex);
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }
}
