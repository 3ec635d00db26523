/*
 * Base for a bar whose background and toolbar colours follow the theme, and which can slide back
 * into place with an animation. The constructor resolves two theme colours: normalColor becomes
 * the container's background and tintColor goes to toolbar titles and icons when resetTint runs.
 * applyTint colours the container if it is a Toolbar, or else its first Toolbar child, then
 * reports to the subclass through onTintApplied. Subclasses supply item counting, state changes
 * and offsets, and restoreState chooses between onStateChanged and a forced reset based on
 * countItems.
 */
package com.evsanor.pressreader.android.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.AttrIds;

import java.util.Iterator;
import java.util.List;

public abstract class ThemeableBar {
    protected int normalColor;
    protected int tintColor;
    protected ViewGroup container;
    protected View[] extraViews;
    /**
     * Gates non-forced resetTint calls; resetTint clears it.
     */
    protected boolean tinted;
    /**
     * Set when an animation starts and cleared when one ends; while it is set, animateShow does
     * nothing.
     */
    protected boolean animating;

    /**
     * Nulls are removed from the caller's list itself, so the list must support removal. The
     * chained constructor runs restoreState first, so extraViews is still null during that initial
     * state.
     */
    public ThemeableBar(ViewGroup container, List<View> additionalViews, boolean applyInitialState) {
        this(container, applyInitialState);

        for (Iterator<View> iterator = additionalViews.iterator(); iterator.hasNext(); ) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
        this.extraViews = additionalViews.toArray(new View[additionalViews.size()]);
    }

    /**
     * Subclass hooks such as countItems can run from here before the subclass's own fields are
     * set, so with applyInitialState true they must not rely on them.
     */
    public ThemeableBar(ViewGroup container, boolean applyInitialState) {
        this.container = container;
        Context context = container.getContext();
        normalColor = resolveThemeColor(context, AttrIds.barBackgroundColor);
        tintColor = resolveThemeColor(context, AttrIds.barForegroundColor);

        if (applyInitialState) {
            restoreState();
        }
    }

    /**
     * Each run lasts 250ms with acceleration; the listener is replaced on every call and only
     * toggles the shared animating flag.
     */
    private void animateTranslation(View view, int pos) {
        view.animate()
                .translationY(pos)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }
                });
    }

    public abstract void refresh();

    /**
     * Resolves references, so data holds the attribute's final value, read here as a colour int.
     */
    private int resolveThemeColor(Context context, int attr) {
        TypedValue bgColor = new TypedValue();
        context.getTheme().resolveAttribute(attr, bgColor, true);
        return bgColor.data;
    }

    protected abstract boolean shouldTint(int appliedTextColor);

    protected abstract void onStateChanged(boolean animated);

    protected abstract void onTintApplied(int appliedColor, boolean isHidden);

    private void setToolbarTextColor(Toolbar toolbar, int tColor) {
        toolbar.setTitleTextColor(tColor);
        toolbar.setSubtitleTextColor(tColor);
    }

    /**
     * A new SRC_ATOP filter is made per child; it recolours each icon's opaque pixels and keeps
     * its shape. ImageButton children and plain ImageView items inside an ActionMenuView are
     * filtered directly.
     */
    private void tintToolbarIcons(Toolbar toolbar, int textColor) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            final PorterDuffColorFilter filter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            if (child instanceof ImageButton) {
                ImageButton ib = (ImageButton) child;
                ib.setColorFilter(filter);
            }

            if (child instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) child).getChildCount(); j++) {
                    final View grandchild = ((ActionMenuView) child).getChildAt(j);
                    // Menu item drawables are mutated so the filter does not reach other users of
                    // the same drawable, and the change is posted to the item view's message queue
                    // instead of being applied at once.
                    if (grandchild instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView) grandchild).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            if (((ActionMenuItemView) grandchild).getCompoundDrawables()[k] != null) {
                                final int index = k;
                                grandchild.post(
                                        () -> ((ActionMenuItemView) grandchild).getCompoundDrawables()[index].mutate()
                                                .setColorFilter(filter)
                                );
                            }
                        }
                    } else if (grandchild instanceof ImageView) {
                        ((ImageView) grandchild).setColorFilter(filter);
                    }
                }
            }
        }
    }

    protected abstract int countItems();

    public abstract void setOffset(int x, int y);

    protected void applyTint(int appliedColor) {

        // A Toolbar container gets its own title and subtitle colours; otherwise only the first
        // Toolbar child is coloured and the loop stops there.
        if (container instanceof Toolbar) {
            ((Toolbar) container).setTitleTextColor(appliedColor);
            ((Toolbar) container).setSubtitleTextColor(appliedColor);

            tintToolbarIcons((Toolbar) container, appliedColor);

        } else {
            //see if a toolbar is our child
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);

                if (child instanceof Toolbar) {
                    setToolbarTextColor((Toolbar) child, appliedColor);
                    tintToolbarIcons((Toolbar) child, appliedColor);
                    break;
                }
            }
        }

        // The subclass receives the colour together with its own shouldTint verdict for that
        // colour.
        onTintApplied(appliedColor, shouldTint(appliedColor));
    }

    /**
     * With items the subclass sets the look, animated; with none the default colours are forced
     * back.
     */
    protected void restoreState() {
        if (countItems() > 0) {
            onStateChanged(true);
        } else {
            resetTint(true);
        }
    }

    protected void resetTint(boolean force) {
        // Without force, a bar that is not tinted is left alone; force reapplies the defaults
        // regardless, as restoreState does.
        if (!force && !tinted)
            return;

        tinted = false;

        container.setBackgroundColor(normalColor);
        applyTint(tintColor);
    }

    protected void animateShow() {
        if (animating) return;

        animateTranslation(container, 0);

        if (extraViews != null) {
            for (View view : extraViews) {
                // tag holding the view's resting translation
                Object tag = view.getTag(-1593835520);
                // A view without the tag goes back to translation 0, like the container.
                animateTranslation(view, tag != null ? (Integer) tag : 0);
            }
        }
    }

}
