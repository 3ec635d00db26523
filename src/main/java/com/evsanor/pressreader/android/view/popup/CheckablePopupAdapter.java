/*
 * Popup adapter that can enable or disable all of its rows at once, keeping checked rows disabled
 * while there is no network.
 */
package com.evsanor.pressreader.android.view.popup;

import android.content.Context;

import com.evsanor.pressreader.android.core.NetworkMonitor;

import java.util.List;

public class CheckablePopupAdapter extends PopupMenuAdapter {

    public CheckablePopupAdapter(Context c, List<PopupItem> items) {
        super(c, items);
    }

    public void setEnabledForAll(boolean enabled) {
        for (final PopupItem item : items) {
            // Example: with enabled true, a checked item is enabled only when online, while an
            // unchecked item is always enabled; with enabled false, every item is disabled.
            item.setEnabled(enabled && (!item.isChecked() || NetworkMonitor.isNetworkConnected()));
        }

        // Rebinds the rows so getView picks up the new enabled states.
        notifyDataSetChanged();
    }
}
