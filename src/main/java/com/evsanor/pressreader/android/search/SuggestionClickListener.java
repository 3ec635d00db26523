/*
 * Handles a click on a recommendation row: it reports a "suggestion" link open with the suggestion
 * text through the permissions adapter, then calls setQuery on the search view with that text and
 * true.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

import com.evsanor.pressreader.android.core.net.SearchApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

class SuggestionClickListener implements View.OnClickListener {
    final SuggestionItem suggestionItem;
    final SearchApi.Suggestion suggestion;

    SuggestionClickListener(SuggestionItem suggestionItem, SearchApi.Suggestion suggestion) {
        this.suggestionItem = suggestionItem;
        this.suggestion = suggestion;
    }

    @Override
    public void onClick(View view) {
        // The activity is found from the adapter's context, since the listener only holds the row
        // and the suggestion.
        AppContainer.peekInstance().getPermissionsAdapter().openLink(ScreenNavigator.findActivity(suggestionItem.adapter.getContext()), "suggestion", suggestion.text);
        suggestionItem.adapter.searchView.setQuery(suggestion.text, true);
    }
}
