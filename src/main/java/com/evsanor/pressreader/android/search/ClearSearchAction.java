package com.evsanor.pressreader.android.search;

import g.b.f0.a;

/**
 * Runs after server history is removed. It refreshes the popup only if suggestions should show and
 * the popup is still open.
 */
class ClearSearchAction implements a {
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
