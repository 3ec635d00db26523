/*
 * Decides whether a layout fits the incoming flow items by counting only the ArticleBlock
 * instances among them. It also reports a fixed block count and a fixed layout type.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class AnyTextBlockGroupRule(context: Context) : ArticleLayoutBinder {

    // Matches as soon as there is at least one article block, regardless of the count
    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        // Items of other ListItem types are filtered out first, so a list holding only non-article
        // items does not match.
        return flowBlocks.filterIsInstance<ArticleBlock>().size >= 1
    }

    /**
     * getCount reports this value, and bindItems does not read it.
     */
    private val minBlocks = 2
    override fun getCount(): Int = minBlocks

    private val layoutType = 211
    override fun getType(): Int = layoutType
}
