/*
 * Shows auto-delivery subscriptions in a RecyclerView through ListAdapterBase, which receives
 * DIFF_CALLBACK to diff old and new lists. Each row shows the subscription title and a
 * language-and-country subtitle, and a tap on the row is passed to the optional listener.
 */
package com.evsanor.pressreader.android.core.purchases.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.autodelivery.model.AutoDeliverySubscription
import com.evsanor.pressreader.android.view.ListAdapterBase

class ItemAdapter : ListAdapterBase<AutoDeliverySubscription, ItemAdapter.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Read at tap time, so setting it after binding still works; taps made while it is null are
     * dropped.
     */
    var listener: OnItemClickListener? = null

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val subscription = getItem(i)
        viewHolder.titleView.text = subscription.title
        // Joins the two values with a dot operator, for example "English" and "Canada" become
        // "English ⋅ Canada".
        viewHolder.subtitleView.text = subscription.language + " \u22c5 " + subscription.country
        // Set again on every bind so that a recycled holder reports the item it now shows.
        viewHolder.itemView.setOnClickListener {
            listener?.onItemClick(subscription)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context).inflate(ResIdsMain.pr_preference, viewGroup, false)
        return ViewHolder(view)
    }

    interface OnItemClickListener {
        fun onItemClick(item: AutoDeliverySubscription)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ViewIds.title)
        val subtitleView: TextView = itemView.findViewById(ViewIds.subtitle)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AutoDeliverySubscription>() {
            override fun areContentsTheSame(s1: AutoDeliverySubscription, s2: AutoDeliverySubscription): Boolean {
                // Uses the item's equals, so any changed field triggers a rebind.
                return s1 == s2
            }

            override fun areItemsTheSame(s1: AutoDeliverySubscription, s2: AutoDeliverySubscription): Boolean {
                // Matching on id means an item whose fields change keeps its row and is rebound,
                // not removed and reinserted.
                return s1.id == s2.id
            }
        }
    }
}
