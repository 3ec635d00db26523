/*
 * Caches a product row's views, found once by id in the supplied view, for reuse when binding.
 */
package com.evsanor.pressreader.android.payment.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsanor.pressreader.android.payment.R

class ProductViewHolder(val view: View) {
  val titleView: TextView = view.findViewById(R.id.product_title)
  val descriptionView: TextView = view.findViewById(R.id.product_description)
  // Optional views: not every layout contains them
  val subtitleView: TextView? = view.findViewById(R.id.product_details)
  val priceView: TextView = view.findViewById(R.id.product_price)
  /**
   * Nullable like the subtitle, so binding code must check for null before setting an image.
   */
  val imageView: ImageView? = view.findViewById(R.id.product_image)
}
