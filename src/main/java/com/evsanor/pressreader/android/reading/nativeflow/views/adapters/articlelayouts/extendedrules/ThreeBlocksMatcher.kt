/*
 * Matches layout 412 whenever there are at least three article blocks, with no check on their
 * content; other list items are filtered out before counting.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class ThreeBlocksMatcher(private val context: Context) : ArticleLayoutBinder {

    private val typeId = 412
    private val minBlocks = 3

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()
        // For example, three articles among ten items pass, but two do not.
        return articles.size >= getCount()
    }

    override fun getCount() = minBlocks

    override fun getType(): Int = typeId
}
