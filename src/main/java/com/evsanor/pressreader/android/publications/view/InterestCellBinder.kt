/*
 * Fills an interest search-result cell with its name, an optional description and a click handler,
 * and loads its image after layout. The image goes from a pre-draw callback to loadImage, which
 * asks for a URL sized to the cell's width, and then on the main thread to requestBitmap and the
 * listener's loadBitmap. At each stage the cell's tag is compared with the interest's hash code,
 * so results that arrive after the cell was bound to another interest are dropped.
 */
package com.evsanor.pressreader.android.publications.view

import android.graphics.Bitmap
import android.view.View
import android.view.ViewTreeObserver
import com.evsanor.pressreader.android.core.models.Interest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class InterestCellBinder {

    interface InterestListener {
        fun onInterestSelected(interest: Interest)
        fun loadBitmap(url: String, preferredWidth: Int, onDone: (Bitmap) -> Unit)
    }

    /**
     * Collects the URL-lookup subscriptions from loadImage, so the owner can dispose of them
     * together.
     */
    val disposables = CompositeDisposable()
    /**
     * While this is null, clicks and bitmap requests are skipped.
     */
    var listener: InterestListener? = null

    fun bind(cell: SearchResultsInterestCell, interest: Interest) {
        cell.setName(interest.name)
        cell.description?.let {
            if (interest.hasDescription()) {
                it.visibility = View.VISIBLE
                it.text = interest.description
            } else {
                it.visibility = View.GONE
            }
        }

        cell.setOnClickListener {
            onInterestClick(interest, it)
        }

        if (cell.image != null) {
            scheduleBindOnDraw(cell, interest)
        }
    }

    private fun bindCellNow(cell: SearchResultsInterestCell, interest: Interest) {
        loadImage(cell, interest)
    }

    private fun onInterestClick(interest: Interest, view: View) {
        listener?.onInterestSelected(interest)
    }

    private fun loadImage(cell: SearchResultsInterestCell, interest: Interest) {
        // The tag is set even when there is no image, so any pending load for a previous interest
        // fails its tag check.
        val key = interest.hashCode()
        cell.tag = key
        if (interest.imageId == null) {
            return
        }

        // This is read in the pre-draw pass, after layout, so it is the measured width rather than
        // 0.
        val preferred = cell.width
        disposables.add(
            interest.loadImageUrl(preferred)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hash ->
                    requestBitmap(cell, key, preferred, hash)
                }
        )
    }

    private fun requestBitmap(
        cell: SearchResultsInterestCell,
        key: Int,
        preferred: Int,
        hash: String?
    ) {
        if (hash != null && cell.tag == key) {
            listener?.loadBitmap(hash, preferred) { bitmap ->
                if (cell.tag == key) {
                    cell.setBitmap(bitmap)
                }
            }
        }
    }

    private fun scheduleBindOnDraw(cell: SearchResultsInterestCell, interest: Interest) {
        val key = interest.hashCode()
        cell.tag = key
        cell.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener is removed first so the load runs only on the first draw pass;
                    // returning true lets that draw proceed.
                    cell.viewTreeObserver.removeOnPreDrawListener(this)
                    if (cell.tag == key) {
                        bindCellNow(cell, interest)
                    }
                    return true
                }
            }
        )
    }
}
