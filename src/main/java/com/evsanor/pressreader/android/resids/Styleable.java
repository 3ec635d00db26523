/*
 * Gives short names to styleable arrays and attribute indexes from R. A custom view reads its XML
 * attributes by calling obtainStyledAttributes with one of the int[] arrays, then reading a value
 * at an index. Each index is valid only with the array it came from.
 */
package com.evsanor.pressreader.android.resids;

import com.rani.android.R;

public final class Styleable {
    public static final int[] BaseSettingsView = R.styleable.BaseSettingsView;
    public static final int[] BillingInfoView = R.styleable.BillingInfoView;
    /**
     * This index belongs to BillingInfoView, so read it only from attributes obtained with the
     * BillingInfoView array.
     */
    public static final int compact = R.styleable.BillingInfoView_compact;
    public static final int[] CreateAccountView = R.styleable.CreateAccountView;
    /**
     * This is the compact index for CreateAccountView. It is kept apart from compact above because
     * the two indexes come from different arrays.
     */
    public static final int CreateAccountView_compact = R.styleable.CreateAccountView_compact;
    /**
     * This index is read from BaseSettingsView attributes, just as nameText is.
     */
    public static final int hideDivider = R.styleable.BaseSettingsView_hideDivider;
    public static final int hint = R.styleable.LabeledEditTextLayout_hint;
    public static final int inputType = R.styleable.LabeledEditTextLayout_inputType;
    public static final int label = R.styleable.LabeledEditTextLayout_label;
    public static final int[] LabeledEditTextLayout = R.styleable.LabeledEditTextLayout;
    public static final int nameCentered = R.styleable.SettingsActionView_nameCentered;
    public static final int nameText = R.styleable.BaseSettingsView_nameText;
    public static final int nextFocusDown = R.styleable.LabeledEditTextLayout_nextFocusDown;
    public static final int[] OvalButtonAttrs = R.styleable.OvalButtonAttrs;
    public static final int[] SettingsActionView = R.styleable.SettingsActionView;
    public static final int[] SettingsPropertyView = R.styleable.SettingsPropertyView;
    public static final int shadowRadius = R.styleable.OvalButtonAttrs_shadowRadius;
    public static final int strokeWidth = R.styleable.OvalButtonAttrs_strokeWidth;
    public static final int valueText = R.styleable.SettingsPropertyView_valueText;
}
