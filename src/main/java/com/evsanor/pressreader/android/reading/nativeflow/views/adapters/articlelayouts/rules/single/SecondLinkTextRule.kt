package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class SecondLinkTextRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 2

    override fun getType(): Int = 308

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // The lead image is checked on the second block, but text lengths on the first. For
        // example, 200 headline chars weigh 300, so 150 text chars reach 450.
        return articleBlocks.size >= getCount()
                && articleBlocks[1].article.primaryBlock != null
                && (articleBlocks[0].article.lead?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.text?.length ?: 0) >= 450
    }
}
