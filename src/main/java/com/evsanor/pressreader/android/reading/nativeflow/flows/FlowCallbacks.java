/*
 * Declares the callbacks a flow screen uses to report events to its host. The events cover loading
 * and refresh state, back navigation, paging to the end, empty and retry states, article clicks,
 * views, saves, shares and actions, and the choice of an issue, collection, newspaper, tag,
 * section, opinion or catalog category. Link clicks come in through the inherited
 * `UserViewHolder.OnLinkClickListener`. The interface fixes no call order, and it does not say
 * which thread the methods run on.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows;

import android.view.View;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.UserViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;

import java.util.List;

public interface FlowCallbacks extends UserViewHolder.OnLinkClickListener {
    void onLoadingChanged(boolean loading);

    void onBackPressed();

    void onHomeFeedReady();

    void onSettingsOpened();

    void onRefreshed();

    /**
     * Passes the list view along with the article, so the receiver can tell which list showed it.
     */
    void setLastArticleDisplayed(FlowBlockListView flowBlockListView, Article article);

    void onItemClicked(Issue issue, View clickedView);

    void onCollectionSelected(String filterBy, List<Collection> collectionItems, Collection collection);

    void onArticleSaved(Article article);

    void onArticleClicked(Article article, View clickedView);

    void onArticleAction(Article article, Comment comment);

    void onScrolledToEnd();

    void onOpinionSelected(Opinion opinion);

    void onArticleOpened(Article article);

    void onArticleViewed(Article article, View clickedView);

    void onArticleShared(Article article, ImageBlock newArticle);

    void onShareArticle(Article articleToShare, String comment);

    /**
     * The flag tells the receiver whether this pick was made as a single selection.
     */
    void onNewspaperSelected(NewspaperInfo newspaperInfo, boolean isSingleSelection);

    void onTagSelected(String tagId);

    void onSectionSelected(HomeFeedSection section);

    void showEmptyState();

    void onRetry();

    void onCatalogItemSelected(Category category);

}
