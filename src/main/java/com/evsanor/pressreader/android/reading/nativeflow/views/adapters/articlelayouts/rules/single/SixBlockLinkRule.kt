/*
 * Matches only when at least six ArticleBlocks are present and each of the first six has a
 * non-null primaryBlock; any further blocks are not inspected.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class SixBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 6

    override fun getType(): Int = 313

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // The size test guards indexes 0 to 5; the chain then stops at the first null
        // primaryBlock, so five qualifying blocks followed by one without return false.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && articleBlocks[1].article.primaryBlock != null
                && articleBlocks[2].article.primaryBlock != null
                && articleBlocks[3].article.primaryBlock != null
                && articleBlocks[4].article.primaryBlock != null
                && articleBlocks[5].article.primaryBlock != null
    }
}
