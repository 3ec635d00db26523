/*
 * Lists a fixed set of regions, one row per region with its title and item count. Each row
 * forwards taps to whichever OnRegionClickListener is assigned at the moment of the tap.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.publications.model.Region
import com.evsanor.pressreader.android.search.R

class RegionsAdapter(private val data: List<Region>) : RecyclerView.Adapter<RegionsAdapter.RegionViewHolder>() {
    /**
     * Optional; while it is null, row taps are ignored.
     */
    var listener: OnRegionClickListener? = null

    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.title)
        private val itemsCountView = itemView.findViewById<TextView>(R.id.items_count)

        fun bind(region: Region) {
            titleView.text = region.title
            val itemsCount = region.itemsCount
            itemsCountView.text = itemsCount.toString()
            // The lambda reads the adapter's listener on every tap instead of capturing it at bind
            // time, so a listener set or replaced after binding still receives clicks; rebinding a
            // recycled row replaces the previous region's handler.
            itemView.setOnClickListener { view: View ->
                onRegionClicked(this@RegionsAdapter, region, view)
            }
        }

        private fun onRegionClicked(adapter: RegionsAdapter, region: Region, view: View) {
            adapter.listener?.onRegionClick(region)
        }
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        // Positions map one to one onto the list given at construction, whose size getItemCount
        // reports.
        holder.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.local_store_language_item, parent, false)
        return RegionViewHolder(itemView)
    }

    override fun getItemCount(): Int = data.size

    interface OnRegionClickListener {
        fun onRegionClick(region: Region)
    }
}
