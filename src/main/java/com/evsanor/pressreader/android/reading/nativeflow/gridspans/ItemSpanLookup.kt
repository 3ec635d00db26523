/*
 * Lets each item set its own grid width through its state value.
 */
package com.evsanor.pressreader.android.reading.nativeflow.gridspans

import androidx.recyclerview.widget.GridLayoutManager

import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter

class ItemSpanLookup(private val dataset: ArticleListAdapter) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        // state must lie between 1 and the layout manager's span count, or GridLayoutManager
        // throws during layout.
        return dataset.getItem(position).state
    }

}
