/*
 * Popup adapter that renders its items as checkmark rows with their own theme and layouts, reusing
 * the base binding and then changing click rows.
 */
package com.evsanor.pressreader.android.view.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;

import java.util.List;

public class CheckedPopupAdapter extends PopupMenuAdapter {

    public CheckedPopupAdapter(Context c, List<PopupItem> items) {
        super(c, items, StyleIds.checked_popup_menu_theme);
        defaultItemLayout = ResIdsMain.checked_popup_item;
        textItemLayout = ResIdsMain.checked_popup_title_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Only click rows are changed; title and divider rows keep the base rendering.
        if (getItem(position).type == PopupItem.TYPE_CLICK) {
            // The activated flag drives the checkmark below instead of the row's activated state.
            v.setActivated(false);

            View textView = v.findViewById(ViewIds.title);
            if (textView instanceof CheckedTextView) {
                ((CheckedTextView) textView).setChecked(getItem(position).activated);
            }

            View s = v.findViewById(ViewIds.separator);
            if (s != null) {
                // The separator shows only when the next item is also a click row. The last row
                // gets INVISIBLE rather than GONE, so its space is kept.
                s.setVisibility(position < getCount() - 1 && items.get(position + 1).type == PopupItem.TYPE_CLICK ? View.VISIBLE : View.INVISIBLE);
            }
        }

        return v;
    }
}
