/*
 * Non-interactive header row for the search suggestion list: it inflates its layout into itself
 * and exposes the title view for callers to fill, and it is disabled and not clickable, so it does
 * not act as a selectable suggestion.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

public class SearchHeaderListItem extends LinearLayout {
    public final TextView titleView;
    public SearchHeaderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResIdsMain.search_header_list_item, this);
        titleView = findViewById(ViewIds.title);
        setEnabled(false);
        setClickable(false);
    }
}
