/*
 * Runs after the server history removal completes. If suggestions should be shown and the popup is
 * open, it reloads them, so the popup reflects the cleared history.
 */
package com.evsanor.pressreader.android.search;

import io.reactivex.functions.Action;

class ClearSearchAction implements Action {
    final ClearSearchItem clearSearchItem;

    ClearSearchAction(ClearSearchItem clearSearchItem) {
        this.clearSearchItem = clearSearchItem;
    }

    @Override
    public void run() {
        if (clearSearchItem.adapter.searchView.shouldShowSuggestions() && clearSearchItem.adapter.searchView.isPopupShowing()) {
            clearSearchItem.adapter.searchView.showSuggestions(true);
        }
    }
}
