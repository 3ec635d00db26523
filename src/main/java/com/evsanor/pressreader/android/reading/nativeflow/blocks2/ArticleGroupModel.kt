/*
 * Groups article blocks under a view type chosen by the caller and takes its token and item id
 * from the first block, so blocks must not be empty.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2

class ArticleGroupModel(private val type: Int, val blocks: List<ArticleBlock>) : ListItem {
    override fun getToken(): String {
        return blocks.first().getToken()
    }

    override fun getItemId(): Long {
        return blocks.first().getItemId()
    }

    override fun getType(): Int {
        return type
    }
}
