package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LongFirstTextRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 3

    override fun getType(): Int = 302

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // Only the first block's headline length matters, and no lead image is needed. A missing
        // headline block or text counts as 0 and fails the 90-character minimum.
        return articleBlocks.size >= getCount()
                && (articleBlocks[0].article.lead?.text?.length ?: 0) >= 90
    }
}
