/*
 * Matches layout 413 when the first article has no primary block but has a long title and text,
 * and the next two articles both have primary blocks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstNoImageLongTextMatcher(private val context: Context) : ArticleLayoutBinder {

    private val typeId = 413
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // All five conditions must hold, and a missing title or text counts as length 0, so a
        // 95-character title with null text fails the 250 minimum.
        return when {
            articles[0].article.primaryBlock == null
                    && articles[1].article.primaryBlock != null
                    && articles[2].article.primaryBlock != null
                    && (articles[0].article.title?.text?.length ?: 0) >= 90
                    && (articles[0].article.text?.length ?: 0) >= 250 -> true
            else -> false
        }
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
