/*
 * Packs a list of articles into content blocks using two ordered lists of binders, primary and
 * secondary. layoutArticles repeatedly places the first primary binder whose bindItems accepts the
 * remaining articles. When fillToEnd is set it then does the same with secondary binders. Articles
 * neither list takes are appended to unusedData and logged. Each binder used moves to the end of
 * its list, so the order changes across calls and later layouts cycle through other block kinds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ContentBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.takeArticles
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder
import java.util.LinkedList

open class BlockLayoutRegistry {
    private val primaryBlocks = LinkedList<ArticleLayoutBinder>()
    private val secondaryBlocks = LinkedList<ArticleLayoutBinder>()

    /**
     * Returns false when no binder accepts the remaining data, which ends the caller's loop.
     */
    private fun placeFirstFittingBlock(
        blocks: LinkedList<ArticleLayoutBinder>,
        data: LinkedList<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        list: MutableList<ListItem>
    ): Boolean {
        blocks.forEach {
            if (it.bindItems(data)) {
                list.add(ContentBlock(ArticleGroupModel(it.type, data.takeArticles(it.count))))
                // Move the used block to the end so the next placement tries the others first
                blocks.remove(it)
                blocks.add(it)
                // Returns right after remove/add because continuing forEach over the list just
                // changed would throw ConcurrentModificationException.
                return true
            }
        }
        return false
    }

    fun addPrimaryBlocks(vararg blocks: ArticleLayoutBinder) {
        blocks.forEach {
            this@BlockLayoutRegistry.primaryBlocks.add(it)
        }
    }

    fun layoutArticles(
        data: List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        unusedData: MutableList<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        fillToEnd: Boolean,
    ): List<com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem> {
        val items = mutableListOf<com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem>()
        val articles = LinkedList(data)
        // Empty data starts with placed false, so neither loop runs and nothing is logged.
        var placed = articles.isNotEmpty()

        while (placed && articles.isNotEmpty()) {
            placed = placeFirstFittingBlock(primaryBlocks, articles, items)
        }

        // Reset so a primary pass that ended on a miss does not stop the secondary pass.
        placed = articles.isNotEmpty()
        while (fillToEnd && placed && articles.isNotEmpty()) {
            placed = placeFirstFittingBlock(secondaryBlocks, articles, items)
        }

        if (articles.isNotEmpty()) {
            unusedData.addAll(articles)
            Logger.w("ArticleLayout", "Some articles left and were not added to result, count: ${articles.size}")
        }

        return items
    }

    /**
     * Looks only at primary binders, so pattern fills in ArticleLayoutDistributor cannot use
     * secondary ones.
     */
    fun findBlockByType(type: Int): ArticleLayoutBinder? =
        primaryBlocks.find { it.type == type }

    fun addSecondaryBlocks(vararg blocks: ArticleLayoutBinder) {
        blocks.forEach {
            secondaryBlocks.add(it)
        }
    }
}
