/*
 * A titled section whose articles are copied into its own mutable list.
 */
package com.evsanor.pressreader.android.radio.model

class RadioSection(val title: String, articles: List<RadioArticle>) {
    val articles: MutableList<RadioArticle> = mutableListOf()

    init {
        this.articles.addAll(articles)
    }
}
