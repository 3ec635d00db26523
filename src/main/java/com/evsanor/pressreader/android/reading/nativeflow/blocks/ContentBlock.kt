/*
 * Lets an ArticleGroupModel serve as a list item by handing it unchanged to ListItem.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks

import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleGroupModel

class ContentBlock(block: ArticleGroupModel) : ListItem(block)
