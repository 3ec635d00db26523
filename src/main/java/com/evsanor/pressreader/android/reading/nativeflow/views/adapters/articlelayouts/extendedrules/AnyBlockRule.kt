/*
 * Accepts a run of flow items once it holds any ArticleBlock; other ListItem kinds are filtered
 * out and not counted.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.extendedrules

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class AnyBlockRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 4

    override fun getType(): Int = 416

    /**
     * Checks against the literal 1 rather than getCount(), so an empty list returns false.
     */
    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        return articleBlocks.size>= 1
    }
}
