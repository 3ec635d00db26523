/*
 * Shows a horizontally scrolling carousel of interests inside one feed item. create inflates the
 * layout and installs a horizontal LinearLayoutManager and an InterestsAdapter that uses the
 * shared diff callback. bindModel stores the callbacks and submits the item's interests, and the
 * ListAdapter works out the changes. Tapping an interest turns its id and name into a Tag and asks
 * the stored callbacks to open that section. bind() clears the callbacks, so taps do nothing until
 * the next bindModel.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Tag
import com.evsanor.pressreader.android.core.models.Interest
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.InterestsItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class InterestsCarouselHolder(view: View) : FlowItemHolder<InterestsItem>(view) {
    companion object FACTORY {
        fun create(parent: ViewGroup): InterestsCarouselHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.feed_interests_carousel, parent, false)

            return InterestsCarouselHolder(view).also {
                it.carousel.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
                // The adapter gets the holder as owner so that chip clicks can reach the holder's
                // current listener.
                it.carousel.adapter = InterestsAdapter(it, diffCallback)
            }
        }

        /**
         * A single instance is shared by every carousel. Items match by id and contents by name,
         * so an interest renamed under the same id is rebound in place, while changes to any other
         * field are not treated as a change.
         */
        val diffCallback = object : DiffUtil.ItemCallback<Interest>() {
                override fun areItemsTheSame(oldItem: Interest, newItem: Interest): Boolean {
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: Interest, newItem: Interest): Boolean {
                    return oldItem.name == newItem.name
                }
            }
    }

    /**
     * Chip clicks read this field when they fire, not when they are bound, so they use the
     * listener from the latest bindModel.
     */
    private var listener: FlowCallbacks? = null

    private val carousel: RecyclerView = view.findViewById(R.id.interests_carousel)

    /**
     * The unchecked cast depends on create having installed an InterestsAdapter, and a holder
     * built any other way fails here. submitList compares the new list against the previous one
     * using diffCallback.
     */
    override fun bindModel(service: Service, model: InterestsItem, listener: FlowCallbacks, pdfDocumentController: PdfDocumentController?, articlePreviewLayoutManager: PageSizer, mode: ArticleHtmlController.ViewMode) {
        this.listener = listener
        (carousel.adapter as ListAdapter<Interest, RecyclerView.ViewHolder>).submitList(model.interests)
    }

    override fun bind() {
        listener = null
    }

    class InterestsAdapter (
        private val owner: InterestsCarouselHolder,
        diffUtil: DiffUtil.ItemCallback<Interest>
    ) : ListAdapter<Interest, RecyclerView.ViewHolder>(diffUtil) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.feed_interest_item, parent, false)

            return InterestViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val interest = getItem(position)
            // The tag is built on every bind and captured by the click lambda, so a tap opens the
            // section for the interest bound at that moment.
            val tag = Tag(interest.id, interest.name, 0.0)

            with (holder.itemView.findViewById<TextView>(R.id.interest_name)) {
                text = interest.name
                setOnClickListener { onSectionClick(owner, tag, it) }
            }
        }

        class InterestViewHolder(view: View) : RecyclerView.ViewHolder(view)

        companion object {
            private fun onSectionClick(holder: InterestsCarouselHolder, tag: Tag, view: View) {
                holder.listener?.onSectionSelected(HomeFeedSection(tag))
            }
        }

    }
}
