/*
 * Matches three or more ArticleBlocks where the first two have a non-null primaryBlock and the
 * third has enough weighted text.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.single

import android.content.Context
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder

class TwoLinkThenTextRule(context: Context) : ArticleLayoutBinder {
    override fun getCount(): Int = 3

    override fun getType(): Int = 305

    override fun bindItems(flowBlocks: List<ListItem>): Boolean {
        val articleBlocks = flowBlocks.filterIsInstance<ArticleBlock>()
        // The third block's lead text length counts 1.5 times its text length toward 350: 100 lead
        // chars weigh 150, so 200 text chars reach it; missing values count as 0.
        return articleBlocks.size >= getCount()
                && articleBlocks[0].article.primaryBlock != null
                && articleBlocks[1].article.primaryBlock != null
                && (articleBlocks[2].article.lead?.text?.length ?: 0) * 1.5 + (articleBlocks[2].article.text?.length ?: 0) >= 350
    }

}
