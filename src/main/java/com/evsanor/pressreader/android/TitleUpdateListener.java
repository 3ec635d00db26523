package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;

/**
 * Lighter listener: on load it only shows the content and refreshes the thumbnail strip. It does
 * no page or article handling.
 */
class TitleUpdateListener extends NewspaperView.ArticleWebListener {

    final NewspaperView view;

    TitleUpdateListener(NewspaperView view) {
        view.super();
        this.view = view;
    }

    @Override
    public void onDocumentLoaded(Article element, boolean force, boolean showArticle) {
        if (view.contentView.getVisibility() != View.VISIBLE) {
            view.showContent(false);
        }
        // The thumbnail strip can be absent, so it is refreshed only when present.
        if (view.thumbnailStrip != null) {
            view.thumbnailStrip.refresh();
        }
    }

    @Override
    public void updateTitle(String articleTitle, boolean articleMode) {
        // Same title rule as DocumentLoadListener, but the action bar flag is set on every device,
        // not just tablets.
        if (TextUtils.isEmpty(articleTitle) || articleTitle.startsWith(view.defaultTitle)) {
            view.setTitle(view.defaultTitle);
            view.getSupportActionBar().t(true);
        } else {
            view.setTitle(articleTitle);
            view.getSupportActionBar().t(false);
        }
    }
}
