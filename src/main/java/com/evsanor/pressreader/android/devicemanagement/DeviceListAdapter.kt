/*
 * Shows device entries in a RecyclerView. Each row has a client name, then either a current-device
 * label or a formatted last-active date, and a deauthorize button that is hidden for the current
 * device. onCreateViewHolder inflates a row and DeviceViewHolder.bind fills it. A button click
 * passes the row's activation number, client number and client name to the callback the owner
 * supplied. New lists are diffed through ListAdapter with diffCallback, which compares items by
 * value equality.
 */
package com.evsanor.pressreader.android.devicemanagement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.devicemanagement.model.DeviceItem
import java.text.SimpleDateFormat
import java.util.Locale

class DeviceListAdapter(
    val deactivateCallback: (
        activationNumber: String,
        clientNumber: String,
        clientName: String
    ) -> Unit
) : ListAdapter<DeviceItem, DeviceListAdapter.DeviceViewHolder>(diffCallback) {

    /**
     * Shared by every row; the pattern puts the month first, then the day, then a four-digit year,
     * separated by dots.
     */
    val dateFormat = SimpleDateFormat("MM.dd.yyyy", Locale.US)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder =
        DeviceViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(ResIdsMain.device_management_view_holder, parent, false)
        )

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared inner so bind can reach the adapter's dateFormat and deactivateCallback.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val lastActiveView: TextView = itemView.findViewById(ViewIds.last_active)
        private val deauthorizeButton: View = itemView.findViewById(ViewIds.deauthorize)
        private val nameView: TextView = itemView.findViewById(ViewIds.name)

        /**
         * Both branches set the button visibility and the label text, because a recycled holder
         * keeps whatever its previous item left there.
         */
        fun bind(device: DeviceItem) {
            if (device.isCurrentDevice) {
                deauthorizeButton.visibility = View.GONE
                lastActiveView.text = itemView.context.getString(StringIds.device_management_current_device)
            } else {
                deauthorizeButton.visibility = View.VISIBLE
                lastActiveView.text = String.format(
                    itemView.context.getString(StringIds.device_management_date),
                    dateFormat.format(device.lastActive)
                )
            }

            nameView.text = device.clientName

            // The listener is replaced on every bind so a click reports the item now shown, not
            // one bound earlier to this recycled view.
            deauthorizeButton.setOnClickListener {
                deactivateCallback(device.activationNumber, device.clientNumber, device.clientName)
            }
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<DeviceItem>() {
            // Identity is full equality, so an item whose fields change counts as a removal plus
            // an insertion rather than an in-place change.
            override fun areItemsTheSame(oldItem: DeviceItem, newItem: DeviceItem): Boolean {
                return areContentsTheSame(oldItem, newItem)
            }

            override fun areContentsTheSame(oldItem: DeviceItem, newItem: DeviceItem): Boolean {
                return oldItem == newItem
            }
        }
    }
}
