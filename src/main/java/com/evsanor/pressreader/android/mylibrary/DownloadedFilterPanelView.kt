/*
 * Shows library items as a vertical filter list and opens the tapped item's newspaper through the
 * bound view model. Construction inflates the layout and wires the adapter. bind then subscribes
 * to the model's item stream, keeps only MyLibraryItem entries, has the adapter build holders and
 * pushes them into the list on the main thread. Detaching drops the subscription and reattaching
 * re-subscribes to the last bound model, so bind must run before the panel is first attached or an
 * item is clicked.
 */
package com.evsanor.pressreader.android.mylibrary

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.mylibrary.filter.MyLibraryViewModel
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DownloadedFilterPanelView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Set only by bind; the item click listener reads it, so a click before bind fails on the
     * uninitialized property.
     */
    private lateinit var model: MyLibraryViewModel
    private var adapter: MyLibraryFilterAdapter? = null
    private val subscriptions = CompositeDisposable()

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        LayoutInflater.from(context).inflate(LayoutRes.downloadedFilterPanel, this)

        adapter = MyLibraryFilterAdapter(context)
                .apply { setOnItemClickListener { model.openItem(it.newspaper) } }
        findViewById<RecyclerView>(ViewIds.filterList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DownloadedFilterPanelView.adapter
        }
    }

    private fun updateItems(items: List<LibraryItemHolder>) {
        val recyclerAdapter = findViewById<RecyclerView>(ViewIds.filterList).adapter as MyLibraryFilterAdapter
        recyclerAdapter.setItems(items)
    }

    fun bind(model: MyLibraryViewModel) {
        this.model = model
        // Clearing first keeps a single items subscription when bind is called again, for example
        // from onAttachedToWindow.
        subscriptions.clear()

        subscriptions.add(model.items
                .map { list -> adapter?.buildItems(list.filterIsInstance<MyLibraryItem>().toList()) ?: emptyList() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list -> updateItems(list.toList()) })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-subscribes only after a detach has emptied the subscriptions, and only if bind ran
        // earlier.
        if (::model.isInitialized && subscriptions.size() == 0) {
            bind(model)
        }
    }

    override fun onDetachedFromWindow() {
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    fun setIsPopup(isPopup: Boolean) {
        val recyclerAdapter = findViewById<RecyclerView>(ViewIds.filterList).adapter as MyLibraryFilterAdapter
        recyclerAdapter.setIsPopup(isPopup)
    }
}
