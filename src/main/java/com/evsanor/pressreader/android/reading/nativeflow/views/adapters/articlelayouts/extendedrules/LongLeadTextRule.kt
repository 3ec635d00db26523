package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LongLeadTextRule(private val context: Context) : ArticleLayoutBinder {
    override fun getType(): Int = 404

    override fun getCount(): Int = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // The size check must stay first so the && chain stops before indexing. The headline counts
        // 1.5 times as much as text: 100 headline plus 200 text gives exactly 350.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && (articleBlocks[0].article.lead?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.text?.length ?: 0) >= 350
    }
}
