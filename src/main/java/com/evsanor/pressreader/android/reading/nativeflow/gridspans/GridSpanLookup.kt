/*
 * Sizes grid cells for the multi-column article layout: typed, plain and error items take one
 * column, and every other item spans the full row width.
 */
package com.evsanor.pressreader.android.reading.nativeflow.gridspans

import androidx.recyclerview.widget.GridLayoutManager

import com.evsanor.pressreader.android.reading.nativeflow.blocks.ErrorItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks.PlainItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks.TypedItem
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter

class GridSpanLookup(
    private val dataset: ArticleListAdapter,
    private val spanCount: Int
) : GridLayoutManager.SpanSizeLookup() {

    // Items of these types take a single span, everything else fills the whole row.
    override fun getSpanSize(position: Int): Int {
        val item = dataset.getItem(position)
        // With spanCount 3, a PlainItem takes 1 of the 3 columns so three fit in a row, while any
        // other item takes all 3.
        return if (item is TypedItem ||
            item is PlainItem ||
            item is ErrorItem
        ) 1
        else spanCount
    }
}
