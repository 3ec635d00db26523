/*
 * Accepts any run of flow items that holds at least three ArticleBlocks, with no check on their
 * contents.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class MinBlockCountRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 3

    override fun getType(): Int = 301

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // Counts only ArticleBlock items: two articles plus any number of other items still return
        // false.
        return articleBlocks.size >= getCount()
    }
}
