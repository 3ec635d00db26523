/*
 * Turns a page's flat item list into rows of grouped article blocks. At construction two lists of
 * layout registries, keyed 1 and 2, are filled from layout factories for the viewport and for its
 * swapped orientation. buildLayout copies non-article items through and packs each run of type-2/9
 * items, first into caller-given pattern blocks, then round-robin through both registry lists.
 * Only the list equal to primaryType adds to the returned items and unusedData; both lists'
 * results go to a following feed section. blockIndexes keeps each list's rotation position across
 * buildLayout calls, so repeated calls vary the layout.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts

import android.content.Context
import android.graphics.Point
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ContentBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionItem
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.articlelayouts.rules.ArticleLayoutBinder
import java.util.LinkedList

class ArticleLayoutDistributor(
    private val context: Context,
    viewPort: Point,
    val primaryType: Int
) {
    /**
     * Key 2 gets layouts built while the viewport is wider than tall, key 1 the others.
     */
    private val blockLists = hashMapOf(
        1 to mutableListOf<BlockLayoutRegistry>(),
        2 to mutableListOf<BlockLayoutRegistry>()
    )
    /**
     * Next registry to use per block type; wraps to 0 after the last one.
     */
    private val blockIndexes = mutableMapOf(
        1 to 0,
        2 to 0
    )

    init {
        val wide = blockLists.getValue(2)
        val medium = blockLists.getValue(1)
        // Example: a square viewport fails x > y here, filling list 1, then passes x >= y after
        // the swap, filling list 2.
        if (viewPort.x > viewPort.y) {
            WideAltArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
            MediumArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
            CompactArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
        } else {
            WideArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
            MediumArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
            CompactArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
        }
        // Throws if the first pass added nothing; otherwise the second pass adds layouts for the
        // swapped orientation.
        if (wide.isNotEmpty() || medium.isNotEmpty()) {
            // Point is mutable, so the caller's viewPort holds swapped values after construction.
            viewPort.set(viewPort.y, viewPort.x)
            if (viewPort.x >= viewPort.y) {
                WideAltArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
                MediumArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
                CompactArticleLayout.FACTORY.addLayouts(wide, context, viewPort)
            } else {
                WideArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
                MediumArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
                CompactArticleLayout.FACTORY.addLayouts(medium, context, viewPort)
            }
        } else {
            throw RuntimeException("No valid layout for current screen")
        }
    }

    private fun fillBlockType(
        items: MutableList<ListItem>,
        blockType: Int,
        pageContent: List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        unusedData: MutableList<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        feedSectionItem: HomeFeedSectionItem?,
        fillToEnd: Boolean
    ) {
        // The list for blockType must be non-empty, or the index lookup below throws.
        val index: Int = blockIndexes.getValue(blockType)
        val localUnusedData = mutableListOf<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>()
        // Articles this registry could not place go to a local list, copied out only for the
        // primary type so the other type's pass does not add duplicates to unusedData.
        val layoutData = blockLists.getValue(blockType)[index].layoutArticles(pageContent, localUnusedData, fillToEnd)
        if (blockType == primaryType) {
            items.addAll(layoutData)
            unusedData.addAll(localUnusedData)
        }
        feedSectionItem?.feedSection?.setItems(blockType, layoutData)
        // Example: with 3 registries, index 2 becomes 3, equals the size and wraps to 0.
        blockIndexes[blockType] = index + 1
        if (blockIndexes[blockType] == blockLists[blockType]?.size) {
            blockIndexes[blockType] = 0
        }
    }

    // Returns the index of the first item after a run of items of type 2 or 9
    private tailrec fun skipSpecialBlocks(pageContent: List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>, index: Int): Int =
        if (index < pageContent.size && (pageContent[index].type == 2 || pageContent[index].type == 9)) {
            // Example: types 2, 9, 2, 5 from index 0 return 3; an index already at or past the end
            // is returned unchanged.
            skipSpecialBlocks(pageContent, index + 1)
        } else {
            index
        }

    private fun findBlockForType(description: List<BlockLayoutRegistry>, type: Int): ArticleLayoutBinder? =
        description.firstNotNullOfOrNull {
            it.findBlockByType(type)
        }

    private fun fillPatternBlocks(
        items: MutableList<ListItem>,
        pageContent: List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        pattern: List<Int>
    ): Int {
        // A LinkedList copy so pop() does not alter pageContent; the run passed in may still
        // contain type-9 items.
        val articles = LinkedList(pageContent)
        var usedInPatternBlocks = 0
        val doubleBlocksList = mutableListOf<ListItem>()
        pattern.forEach { type ->
            val content = mutableListOf<ArticleBlock>()
            val block = blockLists[primaryType]?.let { findBlockForType(it, type) }
            // A type no registry defines gives a null block and counts as a miss, the same as
            // bindItems refusing.
            if (block?.bindItems(articles) == true) {
                // Takes up to block.count articles, fewer if the run runs out.
                while (content.size < block.count && articles.isNotEmpty()) {
                    content.add(articles.pop() as ArticleBlock)
                    usedInPatternBlocks++
                }

                doubleBlocksList.add(ContentBlock(ArticleGroupModel(type, content)))
            } else {
                // On a miss, blocks already built are kept. The empty fill below only advances the
                // primary rotation, and the count used so far is returned, so the caller lays out
                // the rest of pageContent.
                items.addAll(doubleBlocksList)
                fillBlockType(items, primaryType, listOf(), articles, null, false)
                return usedInPatternBlocks
            }
        }
        // Every pattern entry matched; the returned count tells buildLayout how far into the run
        // the patterns reached.
        items.addAll(doubleBlocksList)
        return usedInPatternBlocks
    }

    fun buildLayout(
        pageContent: List<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        unusedData: MutableList<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>,
        pattern: List<Int>?,
        fillToEnd: Boolean
    ): List<ListItem> {
        val items = mutableListOf<ListItem>()
        var index = 0
        while (index < pageContent.size) {
            when (pageContent[index].type) {
                // A type-9 item reached here is skipped and adds nothing to items.
                9 -> {
                }
                2 -> {
                    // end is the first index after the run of type-2/9 items starting here.
                    val end = skipSpecialBlocks(pageContent, index)
                    // A HomeFeedSectionItem right after the run receives both types' layouts
                    // through setItems; otherwise null.
                    val section = if (pageContent.size > end && pageContent[end] is HomeFeedSectionItem) {
                        pageContent[end] as HomeFeedSectionItem
                    } else null

                    if (!pattern.isNullOrEmpty()) {
                        // Example: a run of 7 where patterns use 5 moves index 5 ahead, leaving 2
                        // for the rotation below.
                        index += fillPatternBlocks(items, pageContent.subList(index, end), pattern)
                    }

                    // Only type-2 items go to the registries; type-9 items of the run are dropped.
                    if (index < end) {
                        val subList = mutableListOf<com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem>()
                        pageContent.subList(index, end).forEach {
                            if (it.type == 2) {
                                subList.add(it)
                            }
                        }
                        fillBlockType(items, 1, subList, unusedData, section, fillToEnd)
                        fillBlockType(items, 2, subList, unusedData, section, fillToEnd)
                        index = end
                    }
                    // Skips index++ because index already points past the run.
                    continue
                }
                else -> {
                    // Every other item is wrapped one to one in output order.
                    items.add(ListItem(pageContent[index]))
                }
            }
            index++
        }
        return items
    }
}
