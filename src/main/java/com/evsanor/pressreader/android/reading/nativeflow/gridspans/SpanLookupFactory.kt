/*
 * Picks the span lookup for a grid: fixed widths by item type when multi-column, and widths set by
 * the items otherwise.
 */
package com.evsanor.pressreader.android.reading.nativeflow.gridspans

import androidx.recyclerview.widget.GridLayoutManager

import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter

fun createSpanLookup(
    isMultiColumn: Boolean,
    dataset: ArticleListAdapter,
    spanCount: Int
): GridLayoutManager.SpanSizeLookup = if (isMultiColumn)
    /**
     * spanCount is used only in this branch; ItemSpanLookup takes its widths from the items
     * themselves.
     */
    GridSpanLookup(dataset, spanCount)
else
    ItemSpanLookup(dataset)
