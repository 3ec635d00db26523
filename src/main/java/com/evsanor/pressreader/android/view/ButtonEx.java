/*
 * Lays out an icon, a label and a small progress bar side by side, centred. setState sets what the
 * button shows and its checked state, and setLoading swaps the label and the icon for the spinner
 * and back.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button with an icon and a label, and a spinner in their place while its action is pending.
 * The checked state is the view's selected state, so state-list backgrounds follow it.
 */
public class ButtonEx extends LinearLayout {

    public final ImageView icon;
    private final TextView label;
    private final ProgressBar progress;

    public ButtonEx(Context context) {
        this(context, null);
    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        // Passing the button's attrs lets text attributes from the layout style the label.
        label = new TextView(context, attrs);
        // The label takes the button's drawable state, so a color state list on it follows
        // selected and pressed.
        label.setDuplicateParentStateEnabled(true);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** An icon of 0 hides the icon. */
    public void setState(int labelRes, int iconRes, boolean checked) {
        label.setText(labelRes);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setImageDrawable(null);
        }
        // GONE rather than INVISIBLE, so a button without an icon takes no room for one.
        icon.setVisibility(iconRes != 0 ? VISIBLE : GONE);
        setSelected(checked);
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? VISIBLE : GONE);
        // INVISIBLE keeps the label's width, so the button does not shrink while the spinner
        // shows.
        label.setVisibility(loading ? INVISIBLE : VISIBLE);
        // An icon with no drawable stays hidden when loading ends, which keeps setState's no-icon
        // choice.
        if (icon.getDrawable() != null) {
            icon.setVisibility(loading ? GONE : VISIBLE);
        }
    }

    public void setTextAllCaps(boolean allCaps) {
        label.setAllCaps(allCaps);
    }
}
