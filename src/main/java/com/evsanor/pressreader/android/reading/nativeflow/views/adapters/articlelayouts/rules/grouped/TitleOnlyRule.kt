/*
 * Needs three article blocks but checks for a title only on the first one, so the other two may
 * lack titles.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.grouped

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TitleOnlyRule(context: Context) : ArticleLayoutBinder {

    override fun bindItems(flowBlocks: List<ListItem>): Boolean = flowBlocks.filterIsInstance<ArticleBlock>().let {
        // Example: blocks that are titled, untitled and untitled give true, while two blocks give
        // false from the size check alone.
        it.size >= getCount() && it[0].article.title != null
    }

    private val minBlocks = 3
    override fun getCount(): Int = minBlocks

    private val layoutType = 204
    override fun getType(): Int = layoutType
}
