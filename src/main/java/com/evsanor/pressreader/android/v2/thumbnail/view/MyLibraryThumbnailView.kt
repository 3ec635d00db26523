/*
 * Adds selection display to the base thumbnail for library covers. A long click toggles selection
 * on the bound cover, and the cover's edit-mode stream tints the image, optionally inside a frame.
 * The cover's item-change stream redraws the ribbon. bind relies on the base bind calling
 * resetImage first, which clears the old subscriptions before the new ones are added.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.events.MyLibraryItemChangedEvent
import com.evsanor.pressreader.android.download.ui.MyLibraryItemCover
import com.evsanor.pressreader.android.download.ui.NewspaperItemPresenter
import com.evsanor.pressreader.android.ui.R
import io.reactivex.disposables.CompositeDisposable

class MyLibraryThumbnailView(context: Context, attrs: AttributeSet?) : ThumbnailView(context, attrs) {
    private val disposables = CompositeDisposable()

    private var selectionFrameUsed: Boolean = false
    /**
     * The setter only changes the padding: 2 dp on every side when true, 0 when false. The padding
     * leaves room for the frame background set in updateSelectionState. The tint changes only on
     * the next selection emission.
     */
    var isUsingSelectionFrame: Boolean
        get() = selectionFrameUsed
        set(value) {
            selectionFrameUsed = value
            val padding = if (value) DisplayUtils.dpToPx(2) else 0
            findViewById<View>(R.id.thumbnailFrame).setPadding(
                padding, padding, padding, padding
            )
        }

    /**
     * This runs after the base init has inflated the layout, so these views exist.
     */
    init {
        if (DisplayUtils.isTablet()) {
            val box: LinearLayout = findViewById(R.id.thumbnailContainer)
            box.setGravity(Gravity.LEFT)
        }
        val date: TextView = findViewById(R.id.date)
        date.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.thumbnail_date_text_size).toFloat()
        )
    }

    /**
     * Returning true consumes the long click, so the regular click listener set by the base bind
     * does not also fire.
     */
    private fun handleLongClick(vm: MyLibraryItemCover, v: View): Boolean {
        vm.toggleSelection()
        return true
    }

    /**
     * The tint multiplies the cover by a colour blended 60% toward white. For example, a channel
     * value of 0 becomes 0 × 0.4 + 255 × 0.6 = 153. Frame mode also sets or removes the frame
     * drawable.
     */
    private fun updateSelectionState(selected: Boolean) {
        val check: ImageView = findViewById(R.id.thumbnail)
        val selectionFrame: View = findViewById(R.id.thumbnailFrame)
        if (isUsingSelectionFrame) {
            if (selected) {
                selectionFrame.setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.thumbnail_selection_frame
                    )
                )
                val colorSelectionFrame = ContextCompat.getColor(context, R.color.selection_frame)
                val displayColor = ColorUtils.blendARGB(colorSelectionFrame, Color.WHITE, 0.6f)
                check.setColorFilter(
                    displayColor,
                    PorterDuff.Mode.MULTIPLY
                )
            } else {
                selectionFrame.setBackground(null)
                check.clearColorFilter()
            }
        } else {
            if (selected) {
                val colorSelectionFrame = ContextCompat.getColor(context, R.color.highlight)
                val displayColor = ColorUtils.blendARGB(colorSelectionFrame, Color.WHITE, 0.6f)
                check.setColorFilter(
                    displayColor,
                    PorterDuff.Mode.MULTIPLY
                )
            } else {
                check.clearColorFilter()
            }
        }
    }

    private fun refreshRibbon(model: NewspaperItemPresenter, event: MyLibraryItemChangedEvent.ItemChangeType) {
        bindRibbon(model)
    }

    /**
     * The cast throws unless the model is a MyLibraryItemCover. The subscriptions must come after
     * super.bind, whose resetImage call would otherwise clear them at once.
     */
    override fun bind(model: NewspaperItemPresenter) {
        super.bind(model)
        model as MyLibraryItemCover

        setOnLongClickListener {
            handleLongClick(model, it)
        }
        disposables.add(model.getEditModeSubject().subscribe {
            updateSelectionState(it)
        })
        disposables.add(model.getItemChangeSubject().subscribe {
            refreshRibbon(model, it)
        })
    }

    override fun resetImage() {
        super.resetImage()
        disposables.clear()
    }
}
