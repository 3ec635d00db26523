/*
 * Matches layout 410 when there are at least three article blocks and the first has a primary
 * block and enough weighted text; getCount reports the three articles the layout takes.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FirstImageLongTextMatcher(private val context: Context) : ArticleLayoutBinder {

    private val typeId = 410
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        // Three articles are needed even though only the first is inspected; for example, a
        // 100-character title counts 150, so the text must have at least 200 characters to reach
        // 350.
        if (articles.size < getCount()) {
            return false
        }

        // title length weighted by 1.5 plus content length must reach 350
        return articles[0].article.primaryBlock != null &&
                (articles[0].article.title?.text?.length ?: 0) * 1.5 +
                (articles[0].article.text?.length ?: 0) >= 350.0
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
