package com.evsanor.pressreader.android.reading.nativeflow.blocks2

/**
 * Key and ID both come from the first article, so articles must not be empty or both calls throw.
 */
class ArticleGroupModel(private val type: Int, val articles: List<ArticleBlock>) : ListItem {
    override fun key(): String {
        return articles.first().key()
    }

    override fun getItemId(): Long {
        return articles.first().getItemId()
    }

    override fun getType(): Int {
        return type
    }
}
