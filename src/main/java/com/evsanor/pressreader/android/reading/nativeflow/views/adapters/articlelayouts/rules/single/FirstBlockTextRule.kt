package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstBlockTextRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 3

    override fun getType(): Int = 304

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Uses the same 1.5 weighting with a 300 threshold. For example, 120 headline chars weigh
        // 180, so 120 text chars are enough. The first block also needs a lead image.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && (articleBlocks[0].article.lead?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.text?.length ?: 0) >= 300
    }
}
