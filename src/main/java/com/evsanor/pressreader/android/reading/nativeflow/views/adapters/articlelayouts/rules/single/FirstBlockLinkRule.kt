/*
 * Matches when the flow items contain at least one ArticleBlock and the first such block's article
 * has a non-null primaryBlock.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstBlockLinkRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 1

    override fun getType(): Int = 306

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // The size check comes first so that articleBlocks[0] is never read from an empty list; &&
        // stops at the first false.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
    }
}
