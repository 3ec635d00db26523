/*
 * Requires two ArticleBlocks in the flow items and a non-null primaryBlock on the first; the
 * second is only counted.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class LeadLinkAltRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 2

    override fun getType(): Int = 309

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Indexes the filtered list, so items of other kinds may sit between the two articles; the
        // size check guards articleBlocks[0].
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
    }
}
