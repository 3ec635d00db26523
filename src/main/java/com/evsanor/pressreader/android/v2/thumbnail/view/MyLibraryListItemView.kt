/*
 * A library list row that adds selection and a listen button to the publication list item. bind
 * requires a MyLibraryItemCover model, wires a long click to toggle selection, and subscribes to
 * the model's edit-mode and item-change streams. Those streams restyle the thumbnail and rebind
 * the info and the listen button. The subscriptions last until resetImage clears them.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.evsanor.pressreader.android.core.PublicationConfig
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.download.ui.MyLibraryItemCover
import com.evsanor.pressreader.android.download.ui.NewspaperItemPresenter
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.publications.view.PublicationListItemView
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.ViewIds
import io.reactivex.disposables.CompositeDisposable

class MyLibraryListItemView(context: Context, attrs: AttributeSet?) : PublicationListItemView(context, attrs) {
    private val disposables = CompositeDisposable()

    /**
     * Setting true pads the selection frame by dpToPx(2) on every side, and false sets the padding
     * to zero.
     */
    var usingSelectionFrame = false
        set(value) {
            field = value
            val s = if (value) DisplayUtils.dpToPx(2) else 0
            findViewById<View>(ViewIds.selectionFrame).setPadding(s, s, s, s)
        }

    override fun bind(model: NewspaperItemPresenter) {
        super.bind(model)
        // The cast throws ClassCastException for any other presenter type.
        val thumbnailModel = model as MyLibraryItemCover
        setOnLongClickListener {
            thumbnailModel.toggleSelection()
            // Returning true consumes the long press, so no regular click follows it.
            true
        }
        disposables.add(thumbnailModel.getEditModeSubject().subscribe { value ->
            val thumbnailImage = findViewById<ImageView>(ViewIds.thumbnail)
            val selectionFrame = findViewById<View>(ViewIds.selectionFrame)
            if (usingSelectionFrame) {
                if (value) {
                    selectionFrame.background = ContextCompat.getDrawable(context, DrawableIds.selectionFrame)
                    // blendARGB with 0.6 mixes 40% tint with 60% white, so MULTIPLY only lightly
                    // darkens the cover. Without the selection frame, the highlight color is used
                    // instead of the selected tint.
                    thumbnailImage.setColorFilter(ColorUtils.blendARGB(ContextCompat.getColor(context, ColorRes.selectedTint), Color.WHITE, 0.6f), PorterDuff.Mode.MULTIPLY)
                } else {
                    selectionFrame.background = null
                    thumbnailImage.clearColorFilter()
                }
            } else {
                if (value) {
                    thumbnailImage.setColorFilter(ColorUtils.blendARGB(ContextCompat.getColor(context, ColorRes.highlight), Color.WHITE, 0.6f), PorterDuff.Mode.MULTIPLY)
                } else {
                    thumbnailImage.clearColorFilter()
                }
            }
        })
        // Item changes render the info and the listen button again from the same model, which
        // picks up the new newspaper data.
        disposables.add(thumbnailModel.getItemChangeSubject().subscribe {
            bindInfo(model)
            val btnPlay = findViewById<ImageButton>(ViewIds.itemListen)
            bindListenButton(btnPlay, thumbnailModel.getNewspaper())
        })
        val btnPlay = findViewById<ImageButton>(ViewIds.itemListen)
        bindListenButton(btnPlay, thumbnailModel.getNewspaper())
    }

    override fun resetImage() {
        super.resetImage()
        disposables.clear()
    }
    /**
     * Does nothing unless the context is an ActivityResultRouter, so in any other host the button
     * keeps whatever state it already had.
     */
    private fun bindListenButton(button: ImageButton, newspaper: PublicationConfig) {
        (context as? ActivityResultRouter)?.let { activity ->
            val serviceName = newspaper.serviceName
            // an issue without a service name belongs to the default service
            val service = if (serviceName.isNullOrEmpty()) { AppContainer.peekInstance().account.defaultService } else { AppContainer.peekInstance().account.findByName(serviceName) }

            // Radio needs a known service that is not offline and an issue that supports radio.
            // For example, an unknown service name gives a disabled button with the disabled tint.
            val allowRadio = service != null && !service.isOffline && newspaper.isRadioSupported
            button.setEnabled(allowRadio)
            button.setColorFilter(ContextCompat.getColor(context, if (allowRadio) ColorRes.enabled else ColorRes.disabled))
            // The listener is set whether or not the button is enabled. It passes the router's
            // firstRouter and the issue's title, cid, formatted date and service name.
            button.setOnClickListener {
                AppContainer.peekInstance().themeHolder.openIssueDetails(activity.firstRouter, newspaper.title,
                        newspaper.cid, NewspaperItemPresenter.dateFormat.format(newspaper.issueDate),
                        serviceName, false, -1)
            }

            button.visibility = View.VISIBLE
        }
    }
}
