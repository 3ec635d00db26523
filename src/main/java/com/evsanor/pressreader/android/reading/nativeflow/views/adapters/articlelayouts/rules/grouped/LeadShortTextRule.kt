/*
 * Applies the same test as LeadLongTextRule: it needs one article block whose article has a title
 * and a ratio of at least 3.0, and only the reported layout type differs.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LeadShortTextRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Non-article items ahead of the lead are skipped by filterIsInstance, so it[0] is the
        // first ArticleBlock, not necessarily the first item.
        it.size >= getCount() && it[0].article.title != null && it[0].article.ratio >= 3.0
    }

    private val minBlocks = 1
    override fun getCount(): Int = minBlocks

    private val layoutType = 208
    override fun getType(): Int = layoutType
}
