/*
 * Callback interface notified with a SearchPagerAdapter search tab when an item is selected.
 */
package com.evsanor.pressreader.android.publications.adapter;

public interface ArticleSelectionListener {
    void onItemSelected(SearchPagerAdapter.SearchTab tab);
}
