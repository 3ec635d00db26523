package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class MediumTextRule(private val context: Context) : ArticleLayoutBinder {
    override fun getType(): Int = 401

    override fun getCount(): Int = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Both lengths must pass on their own: headline at least 45 and text at least 300. A
        // missing one counts as 0 and fails.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && (articleBlocks[0].article.lead?.text?.length ?: 0) >= 45
                && (articleBlocks[0].article.text?.length ?: 0) >= 300
    }
}
