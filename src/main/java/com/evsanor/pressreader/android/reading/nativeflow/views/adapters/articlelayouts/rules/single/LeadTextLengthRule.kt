package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LeadTextLengthRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 5

    override fun getType(): Int = 312

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // Needs five article blocks but tests only the first. For example, 200 headline chars weigh
        // 300, so 50 text chars reach 350. Missing values count as 0.
        return articleBlocks.size >= getCount()
                && (articleBlocks[0].article.lead?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.text?.length ?: 0) >= 350
    }
}
