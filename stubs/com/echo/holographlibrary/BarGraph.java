/*
 * Stand-in for HoloGraphLibrary's BarGraph view (used in layouts). HoloGraphLibrary is not served
 * by any registry here. A small onDraw draws each bar scaled to the largest value, its name below
 * it and, with setShowBarText(true), its label above it: the value string if set, else the value
 * with the unit after it (appendUnit(true)) or before it (appendUnit(false)).
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Bar> bars = new ArrayList<Bar>();
    private String unit = "";
    private boolean showBarText = true;
    private boolean appendUnit = true;

    public BarGraph(Context context) {
        super(context);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<Bar> getBars() {
        return bars;
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        postInvalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        postInvalidate();
    }

    public void setShowBarText(boolean show) {
        showBarText = show;
        postInvalidate();
    }

    /** true puts the unit after the value, false before it. */
    public void appendUnit(boolean append) {
        appendUnit = append;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = bars.size();
        if (count == 0)
            return;

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        float max = 0;
        for (Bar bar : bars)
            max = Math.max(max, bar.getValue());

        float slot = (float) getWidth() / count;
        float padding = slot / 8;
        float top = textSize * 2;
        float bottom = getHeight() - textSize * 2;
        float height = Math.max(0, bottom - top);

        for (int i = 0; i < count; i++) {
            Bar bar = bars.get(i);
            float left = i * slot + padding;
            float right = (i + 1) * slot - padding;
            float barTop = max > 0 ? bottom - height * (bar.getValue() / max) : bottom;

            paint.setColor(bar.getColor());
            canvas.drawRect(left, barTop, right, bottom, paint);

            paint.setColor(Color.GRAY);
            if (bar.getName() != null)
                canvas.drawText(bar.getName(), (left + right) / 2, bottom + textSize * 1.5f, paint);

            if (showBarText) {
                String label = bar.getValueString();
                if (label == null) {
                    String value = String.valueOf(bar.getValue());
                    label = appendUnit ? value + unit : unit + value;
                }
                canvas.drawText(label, (left + right) / 2, barTop - textSize / 2, paint);
            }
        }
    }
}
