/*
 * Decides whether layout 408 fits a run of flow items: the first eight article blocks, after other
 * list items are skipped, must each carry a primary block.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class EightWithImageMatcher(context: Context) : ArticleLayoutBinder {

    private val typeId = 408
    private val minBlocks = 8

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // Articles beyond the eighth are ignored, and a single null primary block among the first
        // eight fails the match.
        return articles.take(getCount()).filter { it.article.primaryBlock != null }.size == getCount()
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
