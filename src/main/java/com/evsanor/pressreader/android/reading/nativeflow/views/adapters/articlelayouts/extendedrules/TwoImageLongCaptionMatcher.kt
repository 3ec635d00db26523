/*
 * Matches layout 407 when, among at least four article blocks, the first two carry primary blocks
 * and the third and fourth have titles longer than 30 characters.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoImageLongCaptionMatcher(context: Context) : ArticleLayoutBinder {

    private val minBlocks = 4
    private val typeId = 407

    override fun getType(): Int = typeId

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()

        if (articles.size < getCount()) {
            return false
        }

        if (articles[0].article.primaryBlock == null || articles[1].article.primaryBlock == null) {
            return false
        }

        // The comparison is strict and a null title counts as 0, so a title of exactly 30
        // characters fails; article text is not checked.
        return (articles[2].article.title?.text?.length ?: 0) > 30 && (articles[3].article.title?.text?.length
            ?: 0) > 30
    }

    override fun getCount() = minBlocks
}
