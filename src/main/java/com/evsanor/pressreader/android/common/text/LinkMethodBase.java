/*
 * Intercepts finger-up touches on a TextView. It maps the touch to a character offset in the text
 * layout. If the first clickable span at that offset is a URLSpan, it passes the span's URL to the
 * listener and consumes the event; every other case goes to LinkMovementMethod.
 */
package com.evsanor.pressreader.android.common.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A link movement method that hands a tapped link's URL to a listener instead of opening it.
 * Clickable spans that are not URLs keep their own behaviour.
 */
public class LinkMethodBase extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    private final OnLinkClickListener listener;

    /**
     * With no listener the first check in onTouchEvent always fails, so this instance acts as a
     * plain LinkMovementMethod.
     */
    protected LinkMethodBase() {
        this(null);
    }

    protected LinkMethodBase(OnLinkClickListener listener) {
        this.listener = listener;
    }

    public static MovementMethod create(OnLinkClickListener listener) {
        return new LinkMethodBase(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Converts view coordinates into layout coordinates. For example, a tap at x 120 with
            // 20 px of left padding and no scroll lands at layout x 100.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                // Only the first span is checked. A span that is not a URLSpan falls through to
                // super, which runs that span's own click.
                if (spans.length > 0 && spans[0] instanceof URLSpan) {
                    listener.onLinkClick(((URLSpan) spans[0]).getURL());
                    return true;
                }
            }
        }
        // Also reached for every action other than ACTION_UP and when the TextView has no layout
        // yet.
        return super.onTouchEvent(widget, buffer, event);
    }
}
