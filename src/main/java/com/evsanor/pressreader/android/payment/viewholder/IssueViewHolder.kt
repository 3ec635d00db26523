/*
 * Looks up an issue row's title, date and image views once from the given view so binding code can
 * reuse them.
 */
package com.evsanor.pressreader.android.payment.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsanor.pressreader.android.payment.R

class IssueViewHolder(private val view: View) {
  val titleView: TextView = view.findViewById(R.id.title)
  val dateView: TextView = view.findViewById(R.id.date)
  val imageView: ImageView = view.findViewById(R.id.single_issue_image)
}
