package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override val count: Int = 4

    override val type: Int = 311

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Four article blocks are required, yet only the first two must have a lead image. The
        // size check keeps index 1 in range.
        return articleBlocks.size >= count
                && articleBlocks[0].article.leadImage != null
                && articleBlocks[1].article.leadImage != null
    }
}
