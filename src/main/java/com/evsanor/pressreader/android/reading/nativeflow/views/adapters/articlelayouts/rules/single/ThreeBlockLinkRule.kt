/*
 * Requires three ArticleBlocks among the flow items and a non-null primaryBlock on each of the
 * first three.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ThreeBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 3

    override fun getType(): Int = 303

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // Checks run in index order and stop at the first failure; if block 1 lacks a
        // primaryBlock, block 2 is never read, and a fourth block never matters.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && articleBlocks[1].article.primaryBlock != null
                && articleBlocks[2].article.primaryBlock != null
    }
}
