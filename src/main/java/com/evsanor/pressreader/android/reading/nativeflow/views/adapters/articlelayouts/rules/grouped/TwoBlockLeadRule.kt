/*
 * Matches with two or more article blocks when the second one has a title, whatever the first
 * holds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoBlockLeadRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Because getCount is 2, the size check guarantees that it[1] exists before its title is
        // read. The first block is never inspected.
        it.size >= getCount() && it[1].article.title != null
    }

    private val minBlocks = 2
    override fun getCount(): Int = minBlocks

    private val layoutType = 209
    override fun getType(): Int = layoutType
}
