/*
 * Matches layout 403 only when each of the first four article blocks has a primary block; list
 * items of other types are filtered out before indexing.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FourImageMatcher(context: Context) : ArticleLayoutBinder {

    private val minBlocks = 4
    private val typeId = 403

    override fun getType(): Int = typeId

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // The check stops at the first null primary block, and articles from the fifth on are not
        // examined.
        return articles[0].article.primaryBlock != null && articles[1].article.primaryBlock != null && articles[2].article
            .primaryBlock != null && articles[3].article.primaryBlock != null
    }

    override fun getCount() = minBlocks
}
