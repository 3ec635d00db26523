package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

/**
 * Reacts to article-view events for a NewspaperView. It keeps the current page, the rendered page
 * and the title in step with the loaded document.
 */
class DocumentLoadListener extends NewspaperView.ArticleWebListener {

    final NewspaperView view;

    DocumentLoadListener(NewspaperView view) {
        view.super();
        this.view = view;
    }

    @Override
    public void onFlagsChanged(Article element, boolean force, boolean showArticle) {
        view.refreshUi();
        if (view.loadingView.getVisibility() == View.VISIBLE) {
            view.loadingView.setVisibility(View.GONE);
        }
        // An article from a different issue is dropped, so the page and article steps below only
        // ever follow the issue on screen.
        if (element != null && !view.issue.getIssueId().equals(element.getSource().getIssueId())) {
            element = null;
        }
        if (element != null) {
            int newPage = element.getAltLayout().getNumber();
            // In double-page mode, pages above 1 are rounded down to an even number. Page 5
            // becomes 4, page 6 stays 6, and page 1 is left alone.
            if (newPage > 1 && !view.isSinglePageMode()) {
                newPage -= newPage % 2;
            }
            // In double-page mode the page is written back every time, even when unchanged. In
            // single-page mode it is stored only when it differs.
            if (newPage != view.currentPage || !view.isSinglePageMode()) {
                view.currentPage = newPage;
                view.issue.setCurrentPage(view.currentPage);
            }
        }

        Page page = view.currentPageSpec();
        // Having no current page, or a forced load, closes the activity instead of rendering.
        if (page == null || force) {
            view.finish();
        } else {
            view.renderView.setCurrentPage(page);
            // The article is scheduled only if it was asked for or a render state was restored,
            // and only when it survived the issue check above.
            if ((showArticle || view.wasZoomed) && (element != null)) {
                view.scheduleArticleScroll(element, true);
            }
        }
    }

    @Override
    public void onReady() {
        // runOnUiThread makes the tooltip check run on the UI thread, whichever thread delivers
        // onReady.
        view.runOnUiThread(new UiRefreshTask(this));
    }

    @Override
    public void onTitleUpdated(String articleTitle, boolean articleMode) {
        // An empty title, or one starting with the default title, falls back to exactly the
        // default title. The action bar flag is touched only on tablets.
        if (TextUtils.isEmpty(articleTitle) || articleTitle.startsWith(view.screenTitle)) {
            view.setTitle(view.screenTitle);
            if (DisplayUtils.isTablet()) {
                view.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        } else {
            view.setTitle(articleTitle);
            if (DisplayUtils.isTablet()) {
                view.getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }
    }
}
