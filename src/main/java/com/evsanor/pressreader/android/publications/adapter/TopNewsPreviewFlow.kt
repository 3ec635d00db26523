/*
 * Adapts the article list into a top-news preview with one header item at index 0 above the
 * articles. The header is added before the first loadMore call, and three overrides account for
 * it. clearItems spares it, and indexInSource shifts article positions past it. onBindViewHolder
 * gives section headers the collection name and hides their dividers.
 */
package com.evsanor.pressreader.android.publications.adapter

import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.SectionHeaderViewHolder
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController

class TopNewsPreviewFlow(
    provider: DataProvider,
    articlePreviewLayoutManager: PageSizer,
    listener: FlowCallbacks,
    private val collectionName: String
) : ArticleListAdapter(provider,
    AppContainer.peekInstance().readingFlow,
    listener,
    null,
    articlePreviewLayoutManager,
    ArticleHtmlController.ViewMode.TopNews,
    false,
    {},
    {},
    null
) {

    val headerCount: Int = 1

    init {
        items.add(ListItem(FeedEvents(FeedEvents.CollectionType.RSS)))
        // The header is added first, so it is already at index 0 when loadMore runs.
        loadMore()
    }

    override fun clearItems() {
        // Removes items from the end down to and including index headerCount, keeping the header
        var i = items.size - 1
        // Counting down avoids index shifts while removing. With 5 items it removes 4, 3, 2 and 1
        // and leaves index 0. With only the header, or an empty list, nothing is removed.
        while (i >= headerCount) {
            items.removeAt(i)
            i--
        }
    }

    override fun indexInSource(article: Article): Int {
        // Shifts the parent's position past the header, so an article the parent places at 3 is at
        // 4 here.
        return headerCount + super.indexInSource(article)
    }

    override fun onBindViewHolder(holder: FlowItemHolder<*>, position: Int) {
        super.onBindViewHolder(holder, position)
        // These calls come after super, so they win over anything the parent's binding set on a
        // section header.
        if (holder is SectionHeaderViewHolder) {
            holder.setTopDividerVisible(false)
            holder.setBottomDividerVisible(false)
            holder.setTitle(collectionName)
        }
    }
}
