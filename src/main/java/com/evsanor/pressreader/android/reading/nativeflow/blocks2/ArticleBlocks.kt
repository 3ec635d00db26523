/*
 * Pops items off the front until count are gathered or the list is empty; popping an item that is
 * not an ArticleBlock throws at the cast.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

import java.util.LinkedList

fun LinkedList<ListItem>.takeArticles(count: Int): List<ArticleBlock> {
    val articles = ArrayList<ArticleBlock>()
    while (articles.size < count && isNotEmpty()) {
        pop().let { it as ArticleBlock? }?.also { articles.add(it) }
    }
    return articles
}
