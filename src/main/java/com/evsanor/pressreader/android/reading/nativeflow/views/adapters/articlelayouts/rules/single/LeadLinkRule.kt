/*
 * Passes when filtering the flow items yields two or more ArticleBlocks and the first carries a
 * non-null primaryBlock.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LeadLinkRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 2

    override fun getType(): Int = 310

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // With one article block the size test fails and the index is never reached; with three,
        // only index 0 is examined.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
    }
}
