package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.headlineWeight
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.textLength
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class BalancedColumnsRule(context: Context) : ArticleLayoutBinder {

    // the two side blocks together must weigh at least half of the first block
    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // The first block needs no title. Example: side text weights 30 and 20 give (30 + 20) * 2
        // = 100, which matches a first block of text 80 plus headline weight 20.
        it.size >= getCount()
                && it[1].article.title != null && it[2].article.title != null
                && (it[1].textLength() + it[2].textLength()) * 2 >= it[0].textLength() + it[0].headlineWeight()
    }

    private val minBlocks = 3
    override fun getCount(): Int = minBlocks

    private val layoutType = 206
    override fun getType(): Int = layoutType
}
