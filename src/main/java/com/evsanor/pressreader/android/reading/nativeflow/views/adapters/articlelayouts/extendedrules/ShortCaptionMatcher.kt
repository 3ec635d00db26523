/*
 * Matches layout 415 from the first article's title and text lengths alone; primary blocks are not
 * examined, and articles two and three only have to exist.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ShortCaptionMatcher(context: Context) : ArticleLayoutBinder {

    private val typeId = 415
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // Either branch is enough: a title of 30 or more with text of 350 or more, or a title of
        // 60 or more with text of 150 or more; a title of 45 with text of 200 meets neither and
        // returns false.
        return when {
            (articles[0].article.title?.text?.length ?: 0) >= 30
                    && (articles[0].article.text?.length ?: 0) >= 350 -> true
            (articles[0].article.title?.text?.length ?: 0) >= 60
                    && (articles[0].article.text?.length ?: 0) >= 150 -> true
            else -> false
        }
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
