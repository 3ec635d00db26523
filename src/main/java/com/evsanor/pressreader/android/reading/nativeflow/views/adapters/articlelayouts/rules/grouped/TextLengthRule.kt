package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TextLengthRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Three article blocks must exist, though only the first is measured.
        if (it.size < getCount())
            false
        else {
            val headlineBlock = it[0].article.lead
            val headerBlock = it[0].article.header
            // Missing headline or header counts as length 0.
            val headlineLength = headlineBlock?.text?.length ?: 0
            // Example: 200 headline and 50 header characters score 200 * 1.5 + 50 = 350, just enough.
            val headerLength = headerBlock?.text?.length ?: 0
            // the headline counts one and a half times as much as the header
            headlineLength * 1.5 + headerLength >= 350.0
        }
    }

    private val minBlocks = 3
    override fun getCount(): Int = minBlocks

    private val layoutType = 210
    override fun getType(): Int = layoutType
}
