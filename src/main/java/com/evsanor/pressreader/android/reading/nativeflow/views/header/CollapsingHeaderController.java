/*
 * Header bar whose container slides with list scrolling. Scrolling down moves it up by the delta
 * once past its height; scrolling up moves it back, tracking fixed positions near the scroll mark
 * returned by countItems. setOffset also moves the optional extra views, each kept within a stored
 * padding or its own height. refresh flags a scroll and checks 500 ms later, calling animateShow
 * only if no setOffset arrived meanwhile. The initial position is applied after the container's
 * next post.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.header;

import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.view.ThemeableBar;

import java.util.List;

public abstract class CollapsingHeaderController extends ThemeableBar {
    /**
     * Constant true, so refresh always schedules the delayed check.
     */
    private final boolean autoHide = true;

    private boolean isScrolling;
    private boolean expandedMode;

    /**
     * Starts at translation 0 and restores saved state before the posted initial position runs.
     */
    public CollapsingHeaderController(ViewGroup container, boolean expandedMode, int scrollingY, List<View> stickyViews) {
        super(container, stickyViews, false);
        this.container.setTranslationY(0);
        this.expandedMode = expandedMode;
        restoreState();
        container.post(() -> applyInitialPosition(scrollingY));
    }

    /**
     * Both branches end in resetTint(true) unless a subclass overrides onStateChanged; they differ
     * only in which method is called.
     */
    private void applyInitialPosition(int y) {
        if (Math.abs(y) >= countItems()) {
            resetTint(true);
        } else {
            onStateChanged(true);
        }
    }

    private void hideIfScrolling() {
        if (isScrolling) {
            animateShow();
        }
    }

    @Override
    protected boolean shouldTint(int offset) {
        // In expanded mode, tint is wanted whenever the bar is not yet tinted; otherwise only when
        // the offset equals tintColor exactly.
        return expandedMode ? !tinted : offset == tintColor;
    }

    @Override
    public void refresh() {
        if (autoHide) {
            isScrolling = true;
            // A setOffset within the next 500 ms clears isScrolling, so the header is shown only
            // if no scroll offset arrived.
            container.postDelayed(this::hideIfScrolling, 500);
        }
    }

    @Override
    public void setOffset(int scrollingY, int dy) {
        // Cancels the show that a pending refresh check would perform.
        isScrolling = false;

        int c;
        if (dy < 0) { // scroll up
            if (this.container != null) {
                c = countItems();
                // Scrolling up within one container height below c, the header is pinned so it
                // tracks c; for example, c=300, height=100 and scrollingY=250 give translation
                // -50.
                if (scrollingY < c && c - scrollingY < this.container.getHeight()) {
                    resetTint(false);
                    this.container.setTranslationY(scrollingY - c);
                } else if (scrollingY <= c - this.container.getHeight()) {
                    onStateChanged(false);

                    this.container.setTranslationY(Math.min(0, -scrollingY));
                    return;
                } else {
                    // At or past c, the translation is first clamped to at most one height above,
                    // then raised by |dy| and capped at 0; for example, -180 with height 100 and
                    // dy -30 gives -100, then -70.
                    resetTint(false);
                    if (this.container.getTranslationY() < -this.container.getHeight()) {
                        this.container.setTranslationY(-this.container.getHeight());
                    }
                    this.container.setTranslationY(Math.min(0, this.container.getTranslationY() - dy));
                }
            }

            if (this.extraViews != null) {
                for (View v : this.extraViews) {
                    // The padding is an Integer read from a view tag. Views below it move up by
                    // |dy| but stop at the padding.
                    int paddings = v.getTag(-1593835520) != null ? (Integer) v.getTag(-1593835520) : 0;

                    if (v.getTranslationY() - paddings > 0) {
                        v.setTranslationY(Math.max(paddings, v.getTranslationY() + dy));
                    }
                }
            }
        } else if (dy > 0) {
            // Only after scrolling past the header's height does it move up by dy, with no limit
            // on how far.
            if (this.container != null && scrollingY > this.container.getHeight()) {
                this.container.setTranslationY(container.getTranslationY() - dy);
            }

            if (this.extraViews != null) {
                for (int i = 0; i < this.extraViews.length; i++) {
                    View v = this.extraViews[i];
                    int containerHeight = ((View) v.getParent()).getHeight();
                    // A visible view still above its parent's bottom moves down by dy, capped at
                    // its own height. Otherwise, if the next view is visible, it moves down,
                    // capped at both heights combined minus its stored padding.
                    if (v.getVisibility() == View.VISIBLE && v.getY() < containerHeight) {
                        v.setTranslationY(Math.min(v.getHeight(), v.getTranslationY() + dy));
                    } else if (i < this.extraViews.length - 1 && this.extraViews[i + 1].getVisibility() == View.VISIBLE) {
                        int paddings = v.getTag(-1577058304) != null ? (Integer) v.getTag(-1577058304) : 0;
                        v.setTranslationY(Math.min(v.getHeight() + this.extraViews[i + 1].getHeight() - paddings, v.getTranslationY() + dy));
                    }
                }
            }
        }
    }

    @Override
    protected void onStateChanged(boolean animate) {
        resetTint(true);
    }

}
