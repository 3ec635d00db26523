/*
 * Matches when the first two article blocks both have titles, and reports a count of two and its
 * own layout type.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoBlockPairRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // An untitled block in either position fails the match, and blocks after the second are
        // neither required nor checked.
        it.size >= getCount() && it[0].article.title != null && it[1].article.title != null
    }

    private val minBlocks = 2
    override fun getCount(): Int = minBlocks

    private val layoutType = 201
    override fun getType(): Int = layoutType
}
