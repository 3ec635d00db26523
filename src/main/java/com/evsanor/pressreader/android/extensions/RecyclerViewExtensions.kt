/*
 * Counts adapter items from the last attached child onward. For example, 20 items with the last
 * child at position 17 gives 3. Without children or an adapter the result is -1.
 */
package com.evsanor.pressreader.android.extensions

import androidx.recyclerview.widget.RecyclerView

val RecyclerView.remainingItemCount: Int
    get() {
        return (if (childCount > 0) {
            val lastItem = getChildAt(childCount - 1)
            val lastPosition = getChildAdapterPosition(lastItem)
            adapter?.let { it.itemCount - lastPosition }
        } else {
            null
        }) ?: -1
    }
