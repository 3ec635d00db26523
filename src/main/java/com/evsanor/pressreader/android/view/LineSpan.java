/*
 * Replaces its text with a 1px-wide span that draws a horizontal line of the given width along the
 * top of its line with the text paint; the line starts at canvas x 0, not at the span's x.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class LineSpan extends ReplacementSpan {
    private int lineWidth;

    public LineSpan(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return 1;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawLine(0, top, lineWidth, top, paint);
    }
}
