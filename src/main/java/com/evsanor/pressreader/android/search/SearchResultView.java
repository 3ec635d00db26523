/*
 * Row for one search result, inflated into this RelativeLayout and exposing its title, subtitle
 * and icon views as fields, so adapters fill them without further lookups.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;

class SearchResultView extends RelativeLayout {
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the children here, which must happen before
        // the findViewById calls.
        LayoutInflater.from(context).inflate(ResIdsMain.search_result_item, this);

        titleView = findViewById(ViewIds.title);
        subtitleView = findViewById(ViewIds.subtitle);
        iconView = findViewById(ViewIds.icon);
    }
}
