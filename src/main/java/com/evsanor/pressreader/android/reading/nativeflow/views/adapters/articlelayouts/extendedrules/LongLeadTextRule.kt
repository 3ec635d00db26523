package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LongLeadTextRule(private val context: Context) : ArticleLayoutBinder {
    override val type: Int = 404

    override val count: Int = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // The size check must stay first so the && chain stops before indexing. Text counts 1.5
        // times lead text: 100 text plus 200 lead gives exactly 350.
        return articleBlocks.size >= count
                && articleBlocks[0].article.leadImage != null
                && (articleBlocks[0].article.textBlock?.text?.length ?: 0) * 1.5 + (articleBlocks[0].article.leadText?.length ?: 0) >= 350
    }
}
