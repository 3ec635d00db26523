/*
 * Matches layout 402 on count alone: any run holding four or more article blocks qualifies,
 * whatever their content, and items that are not ArticleBlock are not counted.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class FourBlocksMatcher(context: Context) : ArticleLayoutBinder {

    private val typeId = 402
    private val minBlocks = 4

    override fun getType(): Int = typeId

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articles = flowBlocks.filterIsInstance<ArticleBlock>()
        // Five articles pass and three fail.
        return articles.size >= getCount()
    }

    override fun getCount() = minBlocks
}
