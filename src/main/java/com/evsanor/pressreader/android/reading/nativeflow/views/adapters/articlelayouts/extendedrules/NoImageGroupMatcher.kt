/*
 * Matches layout 409 when the first six article blocks, after other list items are dropped, all
 * have a null primary block.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class NoImageGroupMatcher(context: Context) : ArticleLayoutBinder {

    private val typeId = 409
    private val minBlocks = 6

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // The first six must all lack a primary block; for example, five without and one with
        // gives 5 and fails.
        return articles.take(getCount()).filter { it.article.primaryBlock == null }.size == getCount()
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
