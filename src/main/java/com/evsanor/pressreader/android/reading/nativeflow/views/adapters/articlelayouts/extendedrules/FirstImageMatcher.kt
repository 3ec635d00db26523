/*
 * Matches layout 411 whenever there are at least three article blocks and the first of them has a
 * primary block; the second and third are counted but not inspected.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstImageMatcher(private val context: Context) : ArticleLayoutBinder {

    private val typeId = 411
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // Index 0 exists here because fewer than three articles returned false above.
        return articles[0].article.primaryBlock != null
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
