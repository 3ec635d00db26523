/*
 * Copies the FilterButtonView attribute array and the indexes of its icon and label attributes
 * into that array, for use with obtainStyledAttributes.
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class StyleableRes {
    public static final int[] FilterButtonView = R.styleable.FilterButtonView;
    public static final int FilterButtonView_icon = R.styleable.FilterButtonView_icon;
    public static final int FilterButtonView_label = R.styleable.FilterButtonView_label;
}
