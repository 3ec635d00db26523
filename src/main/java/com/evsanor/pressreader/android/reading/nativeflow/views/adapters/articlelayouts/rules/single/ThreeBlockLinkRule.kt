package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ThreeBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override val count: Int = 3

    override val type: Int = 303

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // All three required article blocks need a lead image. The size check comes first, so
        // indexes 0 to 2 never go out of range.
        return articleBlocks.size >= count
                && articleBlocks[0].article.leadImage != null
                && articleBlocks[1].article.leadImage != null
                && articleBlocks[2].article.leadImage != null
    }
}
