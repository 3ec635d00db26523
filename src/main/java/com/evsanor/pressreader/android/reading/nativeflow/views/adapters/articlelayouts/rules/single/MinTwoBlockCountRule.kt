/*
 * Accepts flow items holding two or more ArticleBlocks, whatever those articles contain.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class MinTwoBlockCountRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 2

    override fun getType(): Int = 307

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()

        // The minimum comes from getCount(), so changing the count to 3 would also raise this
        // threshold; an empty or article-free list returns false.
        return articleBlocks.size >= getCount()
    }
}
