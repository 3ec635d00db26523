/*
 * Base view model that owns the disposables cleared in onCleared and computes one shared preview
 * size from an item's aspect ratio, capped by the available height.
 */
package com.evsanor.pressreader.android.mylibrary.filter

import android.graphics.Point
import androidx.lifecycle.ViewModel
import com.evsanor.pressreader.android.core.PublicationConfig as NewspaperIssueDescription
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.disposables.CompositeDisposable

abstract class PreviewSizeViewModel : ViewModel() {

    protected val disposables = CompositeDisposable()

    protected var baseUrl: String = ""
    protected var previewWidth: Int = 0
    protected var previewHeight: Int = 0

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    val previewSize: Point
        get() = Point(previewWidth, previewHeight)

    /**
     * Height follows the item's height-to-width ratio at the current width, capped at a third of
     * maxHeight on tablets when maxHeight exceeds maxWidth, otherwise at half. Example: an item of
     * 100x150 at width 200 gives height 300; on a phone with maxHeight 400 the cap of 200 scales
     * the size to 133x200.
     */
    fun updatePreviewSize(newspaper: NewspaperIssueDescription, maxWidth: Int, maxHeight: Int) {
        val ratio = newspaper.previewHeight.toFloat() / newspaper.previewWidth.toFloat()
        previewHeight = (ratio * previewWidth).toInt()

        val coef = if (DisplayUtils.isTablet() && maxHeight > maxWidth) 0.33 else 0.5
        val high = maxHeight * coef

        if (previewHeight > high) {
            val newRatio = high / previewHeight
            previewWidth = (previewWidth * newRatio).toInt()
            previewHeight = high.toInt()
        }

        AppContainer.peekInstance().userProvider.setPublicationsLastHeight(previewHeight)
    }
}
