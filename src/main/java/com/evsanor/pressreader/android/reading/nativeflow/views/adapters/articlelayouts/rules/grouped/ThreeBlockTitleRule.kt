/*
 * Matches when at least four article blocks are present and the first three carry titles, and
 * reports four as its block count.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ThreeBlockTitleRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // The fourth block is counted but its title is not checked, so three titled blocks
        // followed by one untitled block still match.
        it.size >= getCount() &&
                it[0].article.title != null &&
                it[1].article.title != null &&
                it[2].article.title != null
    }

    private val minBlocks = 4
    override fun getCount(): Int = minBlocks

    private val layoutType = 207
    override fun getType(): Int = layoutType
}
