/*
 * Handles article web events for a NewspaperView. A flag change hides the loading view and clears
 * the page slider. A title update shows either the screen title with the home icon or the article
 * title without it.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;

class TitleUpdateListener extends NewspaperView.ArticleWebListener {

    final NewspaperView view;

    TitleUpdateListener(NewspaperView view) {
        view.super();
        this.view = view;
    }

    @Override
    public void onFlagsChanged(Article element, boolean force, boolean showArticle) {
        if (view.loadingView.getVisibility() == View.VISIBLE) {
            view.loadingView.setVisibility(View.GONE);
        }
        // The page slider can be absent, so it is refreshed only when present.
        if (view.pageSlider != null) {
            view.pageSlider.clearSlider();
        }
    }

    @Override
    public void onTitleUpdated(String articleTitle, boolean articleMode) {
        // An empty title, or one starting with screenTitle, counts as no article title: with
        // screenTitle "Daily", the title "Daily Page 3" still shows "Daily". Unlike
        // DocumentLoadListener, the home icon is toggled on phones too, not only on tablets.
        if (TextUtils.isEmpty(articleTitle) || articleTitle.startsWith(view.screenTitle)) {
            view.setTitle(view.screenTitle);
            view.getSupportActionBar().setDisplayShowHomeEnabled(true);
        } else {
            view.setTitle(articleTitle);
            view.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }
}
