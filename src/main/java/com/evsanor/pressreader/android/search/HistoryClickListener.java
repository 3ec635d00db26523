/*
 * Handles a click on a history row: it reports a "history" link open for the entry text, then
 * calls setQuery on the search view with that text and true.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

class HistoryClickListener implements View.OnClickListener{
    final HistoryItem row;
    final HistoryEntry entry;

    HistoryClickListener(HistoryItem row, HistoryEntry history) {
        this.row = row;
        this.entry = history;
    }

    @Override
    public void onClick(View view) {
        AppContainer.peekInstance().getPermissionsAdapter().openLink(ScreenNavigator.findActivity(row.adapter.getContext()), "history", entry.text);
        row.adapter.searchView.setQuery(entry.text, true);
    }
}
