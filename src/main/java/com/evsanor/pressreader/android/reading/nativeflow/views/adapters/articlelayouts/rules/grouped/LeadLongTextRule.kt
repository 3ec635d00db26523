/*
 * Matches when the first article block's article has a title and a ratio of at least 3.0, and
 * reports one block and its own layout type.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LeadLongTextRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Example: ratio 3.0 matches and 2.9 does not. An empty article list fails the size check
        // before it[0] is read.
        it.size >= getCount() && it[0].article.title != null && it[0].article.ratio >= 3.0
    }

    private val minBlocks = 1
    override fun getCount(): Int = minBlocks

    private val layoutType = 202
    override fun getType(): Int = layoutType
}
