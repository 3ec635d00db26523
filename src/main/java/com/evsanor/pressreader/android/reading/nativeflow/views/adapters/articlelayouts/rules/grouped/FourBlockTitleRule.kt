/*
 * Accepts a group only when the flow holds at least four article blocks and each of the first four
 * has a title. Other ListItem types are dropped before positions are counted.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FourBlockTitleRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // The size check comes first, so the && chain stops before any index past the end is read:
        // with three article blocks it returns false without touching it[3].
        it.size >= getCount() &&
                it[0].article.title != null &&
                it[1].article.title != null &&
                it[2].article.title != null &&
                it[3].article.title != null
    }

    private val minBlocks = 4
    override fun getCount(): Int = minBlocks

    private val layoutType = 205
    override fun getType(): Int = layoutType
}
