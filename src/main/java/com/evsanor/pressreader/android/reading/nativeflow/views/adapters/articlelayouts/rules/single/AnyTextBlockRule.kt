/*
 * Accepts any flow that holds an article block. The block count it reports comes from minBlocks,
 * not from the test in bindItems.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class AnyTextBlockRule(context: Context) : ArticleLayoutBinder {

    // Matches as soon as there is at least one article block, regardless of the count
    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        return flowBlocks.filterIsInstance<ArticleBlock>().size >= 1
    }

    /**
     * Example: a flow with one article block matches here even though getCount returns 3.
     */
    private val minBlocks = 3
    override fun getCount(): Int = minBlocks

    private val layoutType = 314
    override fun getType(): Int = layoutType
}
