/*
 * Holds an integer rectangle as x, y, width and height built from strings, floats or ints, with
 * hit testing, conversion to Rect and scaled RectF, value equality and a space-separated text form
 * that parse reads back.
 */
package com.evsanor.pressreader.android.core.article;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

public class PageRegion {


    public int x;

    public int y;

    public int width;

    public int height;

    private PageRegion(String rectStream) {
        String[] rect = rectStream.split(" ");
        setValues(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Expects four space-separated values such as "10 20 30 40"; with fewer tokens or a null
     * string construction throws and null is returned. Extra tokens are ignored.
     */
    public static PageRegion parse(String rectStream) {
        PageRegion region = null;
        try {
            region = new PageRegion(rectStream);
        } catch (Exception ignore) {
        }

        return region;
    }

    private void setValues(String x, String y, String width, String height) {
        this.x = parseValue(x);
        this.y = parseValue(y);
        this.width = parseValue(width);
        this.height = parseValue(height);
    }

    /**
     * Empty gives 0; text without comma or dot goes through parseInt, anything else through
     * parseFloat truncated toward zero, so "12.7" becomes 12 while "1,5" or other unparsable text
     * becomes 0.
     */
    private int parseValue(String val) {

        if (TextUtils.isEmpty(val)) {
            return 0;
        }

        if (!val.contains(",") && !val.contains(".")) {
            try {
                return Integer.parseInt(val);
            } catch (Throwable ignore) {
            }
        }

        try {
            return (int) Float.parseFloat(val);
        } catch (Throwable ignore) {
        }

        return 0;
    }

    public PageRegion(String x, String y, String width, String height) {
        setValues(x, y, width, height);
    }

    public PageRegion(RectF r) {
        x = (int) r.left;
        y = (int) r.top;
        width = (int) r.width();
        height = (int) r.height();
    }

    public PageRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Both edges are inclusive: with x 10 and width 5, px from 10 to 15 hits.
     */
    public boolean contains(int px, int py) {
        return px >= x && px <= x + width &&
                py >= y && py <= y + height;
    }

    public Rect toRect() {
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Scales every edge by ratio, e.g. ratio 0.5 turns x 10 and width 20 into left 5 and right 15.
     */
    public RectF toRectF(float ratio) {
        return new RectF(x * ratio, y * ratio, (x + width) * ratio, (y + height) * ratio);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance never equals a PageRegion.
        if (o == null || PageRegion.class != o.getClass()) return false;

        PageRegion other = (PageRegion) o;

        if (x != other.x) return false;
        if (y != other.y) return false;
        if (width != other.width) return false;
        return height == other.height;
    }

    public String format() {
        return x + " " + y + " " + width + " " + height;
    }

    @Override
    public int hashCode() {
        int result = x;
        result = 31 * result + y;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
