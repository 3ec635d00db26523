/*
 * Inflates a badge layout into this ConstraintLayout and switches it between translating,
 * translated, failed and hidden states from a Resource<Boolean> passed to updateState. Each show
 * method sets the progress bar, text and the view's own visibility; the icon is touched only in
 * AUTO_TRANSLATION mode, so in DEFAULT mode it stays gone from init. Click listeners are forwarded
 * to the inner container.
 */
package com.evsanor.pressreader.android.reading.nativeflow

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Resource

class TranslationBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Read only when a state is shown, so changing it takes effect on the next updateState call
     * and does not redraw the current one.
     */
    var mode = BadgeMode.DEFAULT

    private val badgeContainer: View
    private val textView: AppCompatTextView
    private val imageView: ImageView
    private val progressBar: ProgressBar

    init {
        // With attachToRoot true, the returned root is this view itself, so the lookups below
        // search the inflated children.
        val root = LayoutInflater.from(context).inflate(ResIdsMain.translation_badge_view, this, true)
        badgeContainer = root.findViewById(ViewIds.badge_container)
        textView = root.findViewById(ViewIds.text_view)
        imageView = root.findViewById<ImageView>(ViewIds.image_view).apply {
            visibility = View.GONE
        }
        progressBar = root.findViewById<ProgressBar>(ViewIds.progress_bar).apply {
            visibility = View.GONE
        }

        imageView.visibility = GONE
        progressBar.visibility = GONE
    }

    enum class BadgeMode {
        AUTO_TRANSLATION, DEFAULT
    }

    /**
     * Shows progress while loading, the translated badge on a true result, the failure's message
     * on a failure, and hides otherwise.
     */
    fun updateState(resource: Resource<Boolean>) {
        when (resource) {
            is Resource.Loading -> showProgressBadge()
            is Resource.Success -> if (resource.data == true) showTranslatedBadge() else hide()
            is Resource.Failure -> showFailedBadge(resource.message)
            else -> hide()
        }
    }

    private fun hide() {
        // Hides the whole badge but leaves child visibilities untouched; each show method resets
        // the progress bar and text before showing it again.
        visibility = GONE
    }

    private fun showTranslatedBadge() {
        if (mode == BadgeMode.AUTO_TRANSLATION) imageView.visibility = VISIBLE
        progressBar.visibility = GONE
        textView.text = context.getString(StringIds.translation_badge_translated)
        visibility = View.VISIBLE
    }

    private fun showFailedBadge(message: String) {
        if (mode == BadgeMode.AUTO_TRANSLATION) imageView.visibility = View.GONE
        progressBar.visibility = View.GONE
        textView.text = message
        visibility = View.VISIBLE
    }

    private fun showProgressBadge() {
        if (mode == BadgeMode.AUTO_TRANSLATION) imageView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        textView.text = context.getString(StringIds.translation_badge_translating)
        visibility = View.VISIBLE
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        // Clicks go to the inner container instead of this layout.
        badgeContainer.setOnClickListener(onClickListener)
    }
}
