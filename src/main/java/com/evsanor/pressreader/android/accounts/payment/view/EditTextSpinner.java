/*
 * Provides a text field that opens a ListPopupWindow of items and shows the chosen item's text.
 * Clicking the field hides the keyboard, sizes and shows the popup, and moves focus to a separate
 * focus target. That target's focus changes and the popup's dismissal are reported to the listener
 * given to setOnFocusChangeListener, with this view as the source. Items come from setAdapter or
 * setItems, and selectedPosition tracks the chosen index, while saved state bundles the child
 * views' states into CustomSavedState.
 */
package com.evsanor.pressreader.android.accounts.payment.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.resids.LayoutIds;
import com.evsanor.pressreader.android.resids.ResIdBlockF;
import com.evsanor.pressreader.android.util.Values;

import java.util.ArrayList;
import java.util.List;

public class EditTextSpinner<T> extends RelativeLayout {

    /**
     * Optional callback for a popup item click, run before the selection changes.
     */
    private AdapterView.OnItemClickListener selectionListener;
    private ListPopupWindow popup;
    private EditText editText;
    private List<T> items;
    /**
     * Kept here instead of on the view itself; invoked from the focus target and from popup
     * dismissal.
     */
    private View.OnFocusChangeListener focusListener;
    /**
     * Index into items; starts at 0 and is kept in range by setSelection.
     */
    private int selectedPosition;

    public EditTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(LayoutIds.editTextSpinner, this);
        popup = new ListPopupWindow(getContext());
        popup.setAnchorView(findViewById(ResIdBlockF.spinnerText));
        // The cast applies to density before multiplying, so density 2.75 gives 2 * 200 = 400 and
        // density 1.5 gives 1 * 200 = 200, which is raised to the 400 pixel minimum.
        int height = (int) DisplayUtils.density * 200;
        if (height < 400) {
            height = 400;
        }
        popup.setHeight(height);
        popup.setModal(true);

        editText = findViewById(ResIdBlockF.spinnerText);
        final View focusTarget = findViewById(ResIdBlockF.spinnerFocusTarget);

        editText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Compares old and new width and height through the edge differences; a move
                // without a resize counts as unchanged.
                boolean changed = (top - bottom != oldTop - oldBottom) || (left - right != oldLeft - oldRight);
                if (changed && right - left > 0 && bottom - top > 0) {
                    // Acts only for a showing popup and an anchor with non-zero size, and the work
                    // is posted so it runs after the current layout pass.
                    if (popup != null && popup.isShowing()) {
                        // Re-show the popup so it follows the anchor's new bounds
                        EditTextSpinner.this.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (popup != null && popup.isShowing()) {
                                        popup.dismiss();
                                        popup.show();
                                        focusTarget.requestFocus();
                                    }
                                } catch (Throwable throwable) {

                                }
                            }
                        });
                    }
                }
            }
        });

        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)AppContainer.peekInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // On phones the country and expiry-year lists get 1.6 times the field width, so
                // 300 px becomes 480; tablets use the field width as is.
                int width = findViewById(ResIdBlockF.spinnerText).getWidth();
                if (!DisplayUtils.isTablet()) {
                    if (Values.containsInt(getId(), ResIdBlockF.countrySpinner, ResIdBlockF.expiryYear)) {
                        width = (int)(width * 1.6);
                    }
                }
                popup.setWidth(width);
                popup.show();
                // Moving focus to the target produces a focus-gained callback to focusListener.
                focusTarget.requestFocus();
            }
        });

        focusTarget.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (focusListener != null) {
                    focusListener.onFocusChange(EditTextSpinner.this, hasFocus);
                }
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal clears the target's focus and reports focus lost, but only when a
                // listener is set.
                if (focusListener != null) {
                    focusTarget.clearFocus();
                    focusListener.onFocusChange(EditTextSpinner.this, false);
                }
            }
        });

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener runs before setSelection, so getSelectedItemPosition still returns
                // the previous index inside it.
                if (selectionListener != null) {
                    selectionListener.onItemClick(adapterView, view, position, id);
                }
                setSelection(position);
                popup.dismiss();
            }
        });
    }

    @Override
    protected void dispatchFreezeSelfOnly(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    /**
     * Saves only this view's own state under its id; child states travel inside
     * onSaveInstanceState, so children sharing ids across several spinners do not overwrite each
     * other in the shared container.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Requires items to be set and non-empty.
     */
    public T getSelectedItem() {
        return items.get(selectedPosition);
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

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
     * Shows the first item's text at once and resets the selection to 0.
     */
    public void setAdapter(ArrayAdapter<T> adapter, List<T> items) {
        popup.setAdapter(adapter);
        this.items = items;
        setSelection(0);
    }

    /**
     * A null item leaves the current text unchanged.
     */
    public void setItemText(int index) {
        T item = items.get(index);
        if (item != null) {
            editText.setText(item.toString());
        }
    }

    /**
     * Unlike setAdapter, this leaves the shown text and selectedPosition as they were. Rows use
     * the platform's simple list item with white, end-ellipsized text.
     */
    public void setItems(ArrayList<T> list) {
        this.items = list;
        popup.setAdapter(new ArrayAdapter<T>(AppContainer.peekInstance().getAppContext(), android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setTextColor(Color.WHITE);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return textView;
            }
        });
    }

    /**
     * Overrides the View method so the listener is only stored and is driven by the focus target
     * and popup, with this spinner passed as the view.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnSelectionListener(AdapterView.OnItemClickListener listener) {
        this.selectionListener = listener;
    }

    /**
     * An out-of-range position falls back to the first item, which itself needs a non-empty list.
     */
    public void setSelection(int position) {
        try {
            setItemText(position);
            selectedPosition = position;
        } catch (IndexOutOfBoundsException e) {
            setItemText(0);
            selectedPosition = 0;
        }
    }
}
