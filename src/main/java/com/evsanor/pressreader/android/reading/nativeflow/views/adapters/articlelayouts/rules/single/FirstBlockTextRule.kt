package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstBlockTextRule(context: Context) : ArticleLayoutBinder {
    override val count: Int = 3

    override val type: Int = 304

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Uses the same 1.5 weighting with a 300 threshold. For example, 120 text chars weigh 180,
        // so 120 lead chars are enough. The first block also needs a lead image.
        return articleBlocks.size >= count
                && articleBlocks[0].article.leadImage != null
                && (articleBlocks[0].article.textBlock?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.leadText?.length ?: 0) >= 300
    }
}
