/*
 * Defines a popup item whose layout holds a seek bar and increase and decrease buttons for the
 * native text scale. bindSeekBar runs from the item's click listener with the item's view. It maps
 * the stored textViewScaleNative onto bar progress around the midpoint (max + 1) / 2, sends each
 * change through TextStyles one step at a time, and then sets the bar from the stored scale again.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows

import android.view.View
import android.widget.SeekBar
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.config.AppSettings
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.views.TextStyles
import com.evsanor.pressreader.android.view.popup.PopupItem

class SeekBarBlock : PopupItem() {

    /**
     * Read at construction and used only for the drag comparison; the buttons and the starting
     * position read userProvider again through AppContainer.
     */
    private val settings: AppSettings = AppContainer.peekInstance().userProvider

    companion object {

        private fun bindSeekBar(block: SeekBarBlock, view: View) {
            val bar = view.findViewById<SeekBar>(ViewIds.seek_bar)
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // A drag changes the scale by only one step, however far it went. With max
                        // 10 the midpoint is 5, so a drag to 8 at scale 0 gives i = 3 and one
                        // increaseTextScale call, after which the bar is set to 5 plus the stored
                        // scale.
                        val i = progress - (bar.max + 1) / 2
                        if (i < block.settings.textViewScaleNative) {
                            TextStyles.instance.decreaseTextScale()
                        } else if (i > block.settings.textViewScaleNative) {
                            TextStyles.instance.increaseTextScale()
                        }
                        // Setting progress from code reports fromUser as false, so this write does
                        // not enter the branch above again.
                        bar.progress = (bar.max + 1) / 2 + block.settings.textViewScaleNative
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            view.findViewById<View>(ViewIds.increase_button).setOnClickListener { v ->
                TextStyles.instance.increaseTextScale()
                bar.progress = (bar.max + 1) / 2 + AppContainer.peekInstance().userProvider.textViewScaleNative
            }
            view.findViewById<View>(ViewIds.decrease_button).setOnClickListener { v ->
                TextStyles.instance.decreaseTextScale()
                bar.progress = (bar.max + 1) / 2 + AppContainer.peekInstance().userProvider.textViewScaleNative
            }
            bar.progress = (bar.max + 1) / 2 + AppContainer.peekInstance().userProvider.textViewScaleNative
        }
    }

    init {
        type = 0
        setLayoutRes(ResIdsMain.seekBarBlockLayout)
        setClickListener { view -> bindSeekBar(this@SeekBarBlock, view) }
    }

}
