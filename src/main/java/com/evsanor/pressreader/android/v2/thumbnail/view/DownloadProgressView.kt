/*
 * Shows a publication's download state as an icon plus a progress bar, driven by a
 * DownloadStateController's state stream. bind stores the controller and subscribes if the view is
 * attached. Attaching subscribes and detaching clears the subscription, so updates arrive only
 * while the view is in a window. Each state is delivered on the main thread and sets the icon's
 * image, tint and size.
 */
package com.evsanor.pressreader.android.v2.thumbnail.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.download.ui.DownloadStateController
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.resources.ColorRes
import com.evsanor.pressreader.android.resources.DrawableIds
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress
import androidx.core.view.ViewCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class DownloadProgressView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val progressBar: ProgressBar
    private val stateIcon: ImageView
    /**
     * A color resource id used as the default icon tint. It is read on every update, so a change
     * shows at the next emitted state.
     */
    var buttonColor = ColorRes.accent

    private val disposables = CompositeDisposable()
    /**
     * unbind sets this to null. The click listener and the state callback both read it when they
     * run, so after unbind they do nothing.
     */
    private var model: DownloadStateController? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.downloadProgress, this)
        progressBar = findViewById(ViewIds.itemDownloadProgress)
        stateIcon = findViewById(ViewIds.itemState)
    }

    /**
     * Any earlier model and its subscription are dropped first. When ViewCompat.isAttachedToWindow(this) is false,
     * subscription waits for onAttachedToWindow.
     */
    fun bind(model: DownloadStateController) {
        unbind()
        this.model = model
        stateIcon.setOnClickListener {
            // The activity is looked up from the view's context at click time, not at bind time.
            this.model?.render(it, ScreenNavigator.findActivity(context))
        }
        if (ViewCompat.isAttachedToWindow(this)) {
            subscribeToModel()
        }
    }

    fun unbind() {
        model = null
        unsubscribe()
    }

    private fun subscribeToModel() {
        model?.let {
            // Inside the callback, it is the emitted state, and the controller is read again from
            // the field.
            disposables.add(it.state.observeOn(AndroidSchedulers.mainThread())
                    .subscribe { this.model?.let { model -> updateIcon(it.status, model, it.isSample) } })
        }
    }

    private fun unsubscribe() {
        disposables.clear()
    }

    private fun updateIcon(state: NewspaperDownloadProgress.ProgressState, model: DownloadStateController, isSample: Boolean) {
        // Icon image priority is expired first, then sample, then download status. For example, an
        // expired sample shows the expired icon.
        updateSizeAndVisibility(state == NewspaperDownloadProgress.ProgressState.Downloading)
        if (state == NewspaperDownloadProgress.ProgressState.Downloading) {
            progressBar.progress = model.progress
        }
        when {
            model.isExpired() -> stateIcon.setImageResource(DrawableIds.expired)
            isSample -> stateIcon.setImageResource(DrawableIds.sample)
            else -> when (state) {
                NewspaperDownloadProgress.ProgressState.Error -> stateIcon.setImageResource(DrawableIds.error)
                NewspaperDownloadProgress.ProgressState.Cloud -> stateIcon.setImageResource(DrawableIds.cloud)
                NewspaperDownloadProgress.ProgressState.Ready -> stateIcon.setImageResource(DrawableIds.ready)
                NewspaperDownloadProgress.ProgressState.Downloading -> {
                    stateIcon.setImageResource(DrawableIds.downloading)
                    progressBar.progress = model.progress
                }
                else -> stateIcon.setImageResource(DrawableIds.sample)
            }
        }
        when {
            // The tint ignores the image priority. An expired issue in Error still gets the error
            // tint, and Ready gets the highlight tint only when it is neither expired nor a
            // sample.
            state == NewspaperDownloadProgress.ProgressState.Error -> stateIcon.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, ColorRes.error), PorterDuff.Mode.SRC_IN))
            state == NewspaperDownloadProgress.ProgressState.Ready && !model.isExpired() && !isSample -> stateIcon.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, ColorRes.highlight), PorterDuff.Mode.SRC_IN))
            else -> stateIcon.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, buttonColor), PorterDuff.Mode.SRC_IN))
        }
    }

    private fun updateSizeAndVisibility(isDownloading: Boolean) {
        progressBar.visibility = if (isDownloading) View.VISIBLE else View.GONE
        // Width is size minus baseSize, which is dpToPx(16) while downloading and dpToPx(24)
        // otherwise. Height is baseSize plus that same amount.
        val size = if (isDownloading) smallSize else largeSize

        val layoutParams = stateIcon.layoutParams
        layoutParams.width = size - baseSize
        layoutParams.height = size
        stateIcon.layoutParams = layoutParams
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This also subscribes a model that was bound while detached. Each attach adds a new
        // subscription, which the matching detach clears.
        subscribeToModel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unsubscribe()
    }

    companion object {
        private val baseSize = DisplayUtils.dpToPx(24)
        private val smallSize = baseSize + DisplayUtils.dpToPx(16)
        private val largeSize = baseSize + DisplayUtils.dpToPx(24)
    }
}
