/*
 * Needs four ArticleBlocks in the flow items, yet inspects only the first two, each of which must
 * have a non-null primaryBlock.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 4

    override fun getType(): Int = 311

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Blocks at index 2 and 3 are counted but not examined, so three qualifying articles still
        // fail the size test.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && articleBlocks[1].article.primaryBlock != null
    }
}
