/*
 * Maps search terms to highlight rectangles over a single run of text drawn into one or more page
 * rectangles. The text is stored with its first letter upper-cased. The first rectangle added
 * fixes a scale from the width measured with a default Paint to the rectangle's pixel width.
 * findRects uses that scale to place each match's offset and width inside every stored rectangle,
 * and stops early once the given emitter is disposed.
 */
package com.evsanor.pressreader.android.core.article;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import io.reactivex.CompletableEmitter;

import java.util.ArrayList;
import java.util.List;

public class TextHighlighter {

    private String text;
    private float scale;
    private final List<Rect> rects = new ArrayList<>();
    private static final Paint paint = new Paint();

    public TextHighlighter(String text) {
        this.text = text != null ? text : "";
        if (this.text.length() > 0) {
            if (this.text.length() > 1)
                this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1);
            else
                this.text = this.text.toUpperCase();
        }
    }

    /**
     * Scale is the first rectangle's width over the measured text width: a 200 px rectangle
     * holding text that measures 100 gives 2, so a term starting 10 units in lands 20 px from the
     * left.
     */
    private void computeScale() {
        float width = paint.measureText(text);
        scale = rects.get(0).width() / width;
    }

    /**
     * Only the first rectangle sets the scale, and later rectangles reuse it, so they are assumed
     * to hold the same text at the same size.
     */
    public void addRect(Rect rect) {
        rects.add(rect);
        if (rects.size() == 1) {
            computeScale();
        }
    }

    /**
     * Splits the term on single spaces and skips empty pieces from doubled spaces, then matches
     * each piece case-insensitively. The next search starts at position + 1, so overlapping
     * matches count: "aa" in "Aaa" matches at 0 and 1. Every match adds one RectF per stored
     * rectangle, offset by the scaled width of the text before it.
     */
    public List<RectF> findRects(String term, CompletableEmitter disposable) {
        List<RectF> list = new ArrayList<>();
        for (String t : term.split(" ")) {
            if (t.isEmpty())
                continue;
            float width = paint.measureText(t);
            if (disposable.isDisposed())
                break;
            for (int index = 0; index != -1 && !disposable.isDisposed(); ) {
                int position = text.toLowerCase().indexOf(t.toLowerCase(), index);
                if (position == -1) break;
                float offset = paint.measureText(text, 0, position);
                for (Rect rect : rects) {
                    RectF rectF = new RectF();
                    rectF.left = rect.left + offset * scale;
                    rectF.top = rect.top;
                    rectF.bottom = rect.bottom;
                    rectF.right = rectF.left + width * scale;
                    list.add(rectF);
                }
                index = position + 1;
            }
        }
        return list;
    }

    /**
     * Returns true as soon as any space-separated word of the term occurs in the text, ignoring
     * case, and returns false when there is no text or no rectangle yet.
     */
    public boolean containsText(String term) {
        if (text == null || text.length() == 0 || rects.isEmpty())
            return false;
        for (String t : term.toLowerCase().split(" ")) {
            if (text.toLowerCase().contains(t))
                return true;
        }
        return false;
    }
}
