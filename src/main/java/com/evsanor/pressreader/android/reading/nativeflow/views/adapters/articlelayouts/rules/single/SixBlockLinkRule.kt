package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class SixBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override val count: Int = 6

    override val type: Int = 313

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Each of the first six article blocks needs a lead image, and the first one missing stops
        // the chain. Blocks past six are not checked. The size check keeps indexes 0 to 5 in
        // range.
        return articleBlocks.size >= count
                && articleBlocks[0].article.leadImage != null
                && articleBlocks[1].article.leadImage != null
                && articleBlocks[2].article.leadImage != null
                && articleBlocks[3].article.leadImage != null
                && articleBlocks[4].article.leadImage != null
                && articleBlocks[5].article.leadImage != null
    }
}
