/*
 * Matches layout 414 for a pattern of two text-only articles followed by one with a primary block,
 * where the first two must be long.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class NoImageThenImageMatcher(private val context: Context) : ArticleLayoutBinder {

    private val typeId = 414
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // Article 0 needs a title of 60 or more and text of 350 or more, article 1 needs 350 of
        // text with its title unchecked, and article 2 needs a primary block; a null title or text
        // counts as 0.
        return when {
            articles[0].article.primaryBlock == null
                    && (articles[0].article.title?.text?.length ?: 0) >= 60
                    && (articles[0].article.text?.length ?: 0) >= 350
                    && articles[1].article.primaryBlock == null
                    && (articles[1].article.text?.length ?: 0) >= 350
                    && articles[2].article.primaryBlock != null -> true
            else -> false
        }
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
