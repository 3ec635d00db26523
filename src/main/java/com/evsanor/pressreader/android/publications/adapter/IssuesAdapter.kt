/*
 * Builds one vertical row for each publication cid held by HubSearchViewModel: a header bound to
 * its title, and a section listing the latest issues from the matching LiveData in
 * latestIssuesLiveDataList. cids, titles and latestIssuesLiveDataList are all read at the same
 * position, so they must keep the same length and order. Each holder remembers the observer it
 * registered and the position it bound. unbind removes that observer before a rebind and on
 * recycle, so a reused holder stops following its former publication. Scrolling a section near its
 * end calls refreshCid, and tapping the header reaches Listener.openCatalog.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.publications.view.PublicationsHeaderView
import com.evsanor.pressreader.android.publications.view.PublicationsSectionView
import com.evsanor.pressreader.android.search.viewmodel.HubSearchViewModel
import com.evsanor.pressreader.android.search.viewmodel.SearchResult

/**
 * One row per publication of the filter: its title, then a carousel of its latest issues. Tapping
 * the title opens all issues of that publication.
 */
class IssuesAdapter(
    private val viewModel: HubSearchViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val listener: Listener
) : RecyclerView.Adapter<IssuesAdapter.IssuesHolder>() {

    interface Listener {
        fun openCatalog(cid: String, title: String)
    }

    /**
     * The casts of children 0 and 1 depend on the order in which onCreateViewHolder adds the
     * header and the section.
     */
    class IssuesHolder(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val header = view.getChildAt(0) as PublicationsHeaderView
        val section = view.getChildAt(1) as PublicationsSectionView
        var observer: Observer<Resource<SearchResult>>? = null
        /**
         * Stays -1 until the first bind. unbind reads it to find the LiveData that the observer
         * was added to.
         */
        var boundPosition = -1
    }

    override fun getItemCount(): Int = viewModel.cids.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssuesHolder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(PublicationsHeaderView(context, null))
            addView(PublicationsSectionView(context).apply { haveIssues = true })
        }
        return IssuesHolder(row)
    }

    override fun onBindViewHolder(holder: IssuesHolder, position: Int) {
        // This must run before boundPosition is overwritten, because unbind finds the old LiveData
        // by the old position.
        unbind(holder)
        holder.boundPosition = position
        val cid = viewModel.cids[position]
        holder.header.bind(viewModel.titles[position])
        holder.header.setOnClickListener(View.OnClickListener {
            // titles is read at tap time with the captured position. If the list changed after
            // binding, the tap gives the title now at that index.
            listener.openCatalog(cid, viewModel.titles[position])
        })
        holder.section.scrollListener = object : PublicationsSectionView.ScrollListener {
            override fun onNearEnd(view: PublicationsSectionView?) {
                viewModel.refreshCid(cid)
            }
        }
        // The row follows the latest issues of its publication while it is shown.
        val observer = Observer<Resource<SearchResult>> { resource ->
            holder.header.bind(viewModel.titles[position])
            // A null resource, or one without data or newspapers, binds an empty list and so
            // clears the section.
            holder.section.bind(resource?.data?.newspapers.orEmpty(), viewModel.baseUrl, null)
        }
        holder.observer = observer
        // LiveData delivers its current value, if it has one, once the owner is at least started.
        // The row therefore fills as soon as data is already loaded.
        viewModel.latestIssuesLiveDataList[position].observe(lifecycleOwner, observer)
    }

    override fun onViewRecycled(holder: IssuesHolder) {
        super.onViewRecycled(holder)
        unbind(holder)
        holder.section.clearSubscriptions()
    }

    private fun unbind(holder: IssuesHolder) {
        val observer = holder.observer ?: return
        // The index is checked because latestIssuesLiveDataList may have shrunk since binding. If
        // the entry is gone, the observer is only dropped from the holder.
        if (holder.boundPosition in viewModel.latestIssuesLiveDataList.indices) {
            viewModel.latestIssuesLiveDataList[holder.boundPosition].removeObserver(observer)
        }
        holder.observer = null
    }
}
