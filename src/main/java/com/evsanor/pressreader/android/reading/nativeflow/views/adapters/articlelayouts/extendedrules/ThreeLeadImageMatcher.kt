/*
 * Matches layout 405 when there are at least five article blocks and the first three each have a
 * primary block; the fourth and fifth are counted but not inspected.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ThreeLeadImageMatcher(context: Context) : ArticleLayoutBinder {

    private val minBlocks = 5
    private val typeId = 405

    override fun getType(): Int = typeId

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }
        // Any one of the first three lacking a primary block rejects the run, for example images
        // on articles 0 and 2 but not on 1.
        if (articles[0].article.primaryBlock == null || articles[1].article.primaryBlock == null || articles[2].article.primaryBlock == null) {
            return false
        }

        return true
    }

    override fun getCount() = minBlocks
}
