/*
 * Contract for a page highlight: its page rect, drawing at an offset and scale, a visibility test,
 * and a tag.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface Highlightable {
    public RectF getRect();
    public RectF draw(Canvas c, float dx, float dy, float scale, float screenScale, boolean inAnimation, float progress);
    public boolean intersects(RectF rect, float scale);

    Object getTag();
}
