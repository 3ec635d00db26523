/*
 * Matches layout 406 when, among at least four article blocks, the first two carry primary blocks
 * and the third and fourth each reach a weighted text score.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoImageTwoLongTextMatcher(context: Context) : ArticleLayoutBinder {

    private val minBlocks = 4
    private val typeId = 406

    override fun getType(): Int = typeId

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        // If either of the first two lacks a primary block, the method returns false before any
        // length is read; otherwise a 40-character title scores 60, so 190 characters of text
        // reach 250.
        if (articles[0].article.primaryBlock == null || articles[1].article.primaryBlock == null) {
            return false
        }

        // third and fourth block: title length weighted by 1.5 plus content length must reach 250
        return (articles[2].article.title?.text?.length ?: 0) * 1.5 +
                (articles[2].article.text?.length ?: 0) >= 250.0 &&
                (articles[3].article.title?.text?.length ?: 0) * 1.5 +
                (articles[3].article.text?.length ?: 0) >= 250.0
    }

    override fun getCount() = minBlocks
}
