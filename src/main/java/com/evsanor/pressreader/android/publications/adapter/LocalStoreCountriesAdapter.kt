/*
 * Lists countries as rows with a name, the country's news count and a flag image, and reports a
 * tapped country with the adapter's filter to the CountryListener. The flag goes through Glide as
 * an RxUrlLoadModel built from the URLs FlagUrlProvider gives for that country plus its ISO code.
 * Loading therefore relies on Glide being able to resolve that model type.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.glide.FlagUrlProvider
import com.evsanor.pressreader.android.core.images.rxload.RxUrlLoadModel
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds

class LocalStoreCountriesAdapter(
    private val countries: List<CountryInfo>,
    val filter: NewspaperFilter
) : RecyclerView.Adapter<LocalStoreCountriesAdapter.CountryViewHolder>() {

    var listener: CountryListener? = null

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CountryViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.localStoreCountryItem, parent, false)
        )

    override fun getItemCount(): Int = countries.size

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(ViewIds.title)
        private val countView: TextView = itemView.findViewById(ViewIds.count)
        private val flagView: ImageView = itemView.findViewById(ViewIds.flag)

        fun bind(theCountry: CountryInfo) {
            titleView.text = theCountry.name
            countView.text = theCountry.newsCount.toString()
            // A new FlagUrlProvider is made on every bind. Each call starts a fresh Glide request
            // into flagView, which replaces any request still pending from the country the row
            // showed before.
            Glide.with(flagView)
                .load(RxUrlLoadModel(FlagUrlProvider().loadFlagUrls(theCountry), theCountry.isoCode))
                .into(flagView)

            // The lambda captures this bind's country, so a recycled row reports the country it
            // now shows, not the previous one.
            itemView.setOnClickListener {
                listener?.onCountrySelected(theCountry, filter)
            }
        }
    }

    interface CountryListener {
        fun onCountrySelected(country: CountryInfo, filter: NewspaperFilter)
    }
}
