/*
 * Looks up a popup row's optional child views by id once; any of them can be null if the layout
 * lacks that id. The subtitle and secondary views start hidden, and the adapter shows them again
 * only when there is content.
 */
package com.evsanor.pressreader.android.view.popup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.ViewIds;

public class ItemViewHolder {
    public final View root;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView arrowView;
    public final View secondaryView;

    public ItemViewHolder(View root) {
        this.root = root;
        iconView = root.findViewById(ViewIds.icon);
        titleView = root.findViewById(ViewIds.title);

        subtitleView = root.findViewById(ViewIds.subtitle);
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }

        arrowView = root.findViewById(ViewIds.arrow);

        secondaryView = root.findViewById(ViewIds.secondary);
        if (secondaryView != null) {
            secondaryView.setVisibility(View.GONE);
        }
    }

}
