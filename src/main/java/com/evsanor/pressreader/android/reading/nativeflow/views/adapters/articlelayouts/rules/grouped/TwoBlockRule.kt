/*
 * Matches whenever the flow holds two or more article blocks, with no check on titles, text or
 * ratio.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoBlockRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Only ArticleBlock items are counted, so a flow of one article block plus items of other
        // ListItem types returns false.
        it.size >= getCount()
    }

    private val minBlocks = 2
    override fun getCount(): Int = minBlocks

    private val layoutType = 203
    override fun getType(): Int = layoutType
}
