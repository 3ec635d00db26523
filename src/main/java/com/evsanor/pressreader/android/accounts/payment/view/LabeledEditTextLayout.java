/*
 * Combines a label, an EditText and an error line from an inflated layout, configured from XML
 * attributes. Focus on the inner EditText animates the label color and is forwarded to
 * focusListener when one is set. nextFocusDownId is resolved from a resource name attribute, and
 * BillingInfoView reads it to chain editor actions. Saved state packs child states into
 * CustomSavedState instead of dispatching them by id.
 */
package com.evsanor.pressreader.android.accounts.payment.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.resids.AuthConstants;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.resids.Styleable;
import com.evsanor.pressreader.android.util.Values;

public class LabeledEditTextLayout extends LinearLayout {
    private TextView labelView;
    private EditText editText;
    private TextView errorView;
    /**
     * -1 until a nextFocusDown attribute is given, then the id resolved from that name.
     */
    private int nextFocusDownId = -1;
    private View.OnFocusChangeListener focusListener;

    public LabeledEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(LayoutIds.labeledEditText, this);
        labelView = findViewById(ResIdBlockF.labeledEditLabel);
        editText = findViewById(ResIdBlockF.labeledEditInput);
        errorView = findViewById(ResIdBlockF.labeledEditError);

        TypedArray styles = context.obtainStyledAttributes(attrs, Styleable.LabeledEditTextLayout);
        labelView.setText(styles.getString(Styleable.label));
        editText.setHint(styles.getString(Styleable.hint));
        // Without an inputType attribute the field gets TYPE_NULL.
        editText.setInputType(styles.getInteger(Styleable.inputType, InputType.TYPE_NULL));
        String nextFocusDownLabel = styles.getString(Styleable.nextFocusDown);
        if (nextFocusDownLabel != null) {
            // The attribute holds an id name, which is looked up as an "id" resource at runtime.
            nextFocusDownId = Values.getResourceId(getContext(), "id", nextFocusDownLabel);
        }
        styles.recycle();

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Fades from the normal to the focused label color on gaining focus and back on
                // losing it, over 500 ms.
                int fromColor = getResources().getColor(AuthConstants.labelColor);
                int toColor = getResources().getColor(AuthConstants.labelFocusedColor);
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), hasFocus? fromColor : toColor, hasFocus ? toColor : fromColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int value = (int) animator.getAnimatedValue();
                        labelView.setTextColor(value);
                    }
                });
                colorAnimation.setDuration(500);
                colorAnimation.start();

                // Forwarded with the inner EditText as the view, not this layout.
                if (focusListener != null) {
                    focusListener.onFocusChange(view, hasFocus);
                }
            }
        });
    }

    /**
     * Both dispatch overrides keep child states out of the shared container; instead they are
     * saved and restored through CustomSavedState in onSaveInstanceState and
     * onRestoreInstanceState.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    public int getNextFocusDownId() {
        return nextFocusDownId;
    }

    public EditText getTextView() {
        return editText;
    }

    /**
     * Falls back to the plain restore for any state that onSaveInstanceState here did not produce.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof CustomSavedState) {
            CustomSavedState savedState = (CustomSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            SparseArray<Parcelable> stateSet = savedState.getChildStates();
            if (stateSet != null) {
                ViewStateHelper.restoreChildStates(this, stateSet);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        CustomSavedState customSavedState = new CustomSavedState(super.onSaveInstanceState());
        customSavedState.setChildStates(ViewStateHelper.saveChildStates(this));
        return customSavedState;
    }

    /**
     * Only sets the error line's text; the EditText itself is not marked.
     */
    public void setError(String msg) {
        errorView.setText(msg);
    }
}
