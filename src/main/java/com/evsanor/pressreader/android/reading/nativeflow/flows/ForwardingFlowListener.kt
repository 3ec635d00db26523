/*
 * Implements FlowCallbacks by passing every call, with the same arguments, to the listener given
 * at construction, and adds no behavior of its own. The class is open, so a subclass can override
 * only the callbacks it needs to change and inherit forwarding for the rest. Calling super from
 * such an override still reaches the wrapped listener, which is the only state this class holds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows

import android.view.View
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.ImageBlock
import com.evsanor.pressreader.android.core.catalog.Category
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.opinion.Opinion
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue

/**
 * The wrapped listener has a non-null type and is fixed for the life of this object.
 */
open class ForwardingFlowListener constructor(
    private val listener: FlowCallbacks): FlowCallbacks {

    override fun showEmptyState() {
        listener.showEmptyState()
    }

    override fun onNewspaperSelected(info: NewspaperInfo, v: Boolean) {
        listener.onNewspaperSelected(info, v)
    }

    override fun onOpinionSelected(opinion: Opinion) {
        listener.onOpinionSelected(opinion)
    }

    override fun onBackPressed() {
        listener.onBackPressed()
    }

    override fun onArticleClicked(articleModel: Article, location: View) {
        listener.onArticleClicked(articleModel, location)
    }

    override fun onSectionSelected(section: HomeFeedSection) {
        listener.onSectionSelected(section)
    }

    override fun onArticleSaved(article: Article) {
        listener.onArticleSaved(article)
    }

    override fun onTagSelected(tag: String) {
        listener.onTagSelected(tag)
    }

    override fun onRetry() {
        listener.onRetry()
    }

    override fun onLinkClicked(link: String) {
        listener.onLinkClicked(link)
    }

    override fun onScrolledToEnd() {
        listener.onScrolledToEnd()
    }

    /**
     * The options list is passed on as the same mutable instance, so changes the wrapped listener
     * makes to it are visible to the caller.
     */
    override fun onCollectionSelected(collectionName: String, options: MutableList<Collection>, currentCollection: Collection) {
        listener.onCollectionSelected(collectionName, options, currentCollection)
    }

    override fun onArticleAction(articleModel: Article, comment: Comment) {
        listener.onArticleAction(articleModel, comment)
    }

    override fun onRefreshed() {
        listener.onRefreshed()
    }

    override fun onShareArticle(article: Article, url: String) {
        listener.onShareArticle(article, url)
    }

    override fun onHomeFeedReady() {
        listener.onHomeFeedReady()
    }

    override fun onSettingsOpened() {
        listener.onSettingsOpened()
    }

    override fun onItemClicked(issue: Issue, view: View) {
        listener.onItemClicked(issue, view)
    }

    override fun onLoadingChanged(isOn: Boolean) {
        listener.onLoadingChanged(isOn)
    }

    override fun onCatalogItemSelected(category: Category) {
        listener.onCatalogItemSelected(category)
    }

    override fun onArticleViewed(article: Article, view: View) {
        listener.onArticleViewed(article, view)
    }

    override fun onArticleShared(source: Article, link: ImageBlock?) {
        listener.onArticleShared(source, link)
    }

    override fun onArticleOpened(article: Article) {
        listener.onArticleOpened(article)
    }

    /**
     * The view argument is passed on as given, so the wrapped listener receives the caller's
     * FlowBlockListView, not this forwarder.
     */
    override fun setLastArticleDisplayed(view: FlowBlockListView, article: Article) {
        listener.setLastArticleDisplayed(view, article)
    }
}
