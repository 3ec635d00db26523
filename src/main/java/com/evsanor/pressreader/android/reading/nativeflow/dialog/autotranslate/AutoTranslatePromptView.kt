/*
 * Compound view for the auto-translate prompt: it inflates a layout with a message text and a
 * check box into itself and exposes only setting the message and reading the check state.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog.autotranslate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds

class AutoTranslatePromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val messageText: AppCompatTextView
    private val checkBox: AppCompatCheckBox

    init {
        // attachToRoot true makes the inflated views children of this view, so findViewById on the
        // returned view finds them.
        val view = LayoutInflater.from(context).inflate(ResIdsMain.view_auto_translate_prompt, this, true)
        messageText = view.findViewById(ViewIds.message_text_view)
        checkBox = view.findViewById(ViewIds.check_box)
    }

    fun setMessage(message: CharSequence) {
        messageText.text = message
    }

    /**
     * The state is read fresh on each access, so callers get the box's state at the moment of the
     * click.
     */
    val isChecked: Boolean
        get() = checkBox.isChecked
}
