/*
 * Builds the modal action list popup; create sets its width from a dimension resource, so callers
 * only add the adapter and the anchor.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;

import androidx.appcompat.widget.ListPopupWindow;

import com.evsanor.pressreader.android.R;

/**
 * The drop-down list of actions of the reader's "more" button.
 */
public class ActionListPopup extends ListPopupWindow {

    public ActionListPopup(Context context) {
        super(context);
    }

    public static ActionListPopup create(Context context) {
        ActionListPopup popup = new ActionListPopup(context);
        popup.setModal(true);
        popup.setWidth(context.getResources().getDimensionPixelSize(R.dimen.action_list_popup_width));
        return popup;
    }
}
