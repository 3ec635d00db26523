/*
 * Shows one auto-translation language pair as readable language names beside a delete icon. The
 * constructor inflates the row layout into this view and keeps its text and icon views. bind then
 * fills the text and hooks the icon to the caller's callback, so it must follow construction.
 * Calling bind again reuses the row for another pair.
 */
package com.evsanor.pressreader.android.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.autotranslate.LanguagePair
import com.evsanor.pressreader.android.view.scroll.withArrowIcon
import java.util.Locale

/**
 * View with pair and delete button, used to remove auto translation via settings list.
 * Basically 'delete button'
 */
class AutoTranslationPairSettingsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val deleteImageView: AppCompatImageView
    private val pairTextView: AppCompatTextView

    init {
        // Inflating with attachToRoot true adds the layout under this view and returns this view,
        // so the lookups below search the new children.
        val rootView = LayoutInflater.from(context).inflate(ResIdsMain.auto_translation_pair_settings_view, this, true)
        pairTextView = rootView.findViewById(ViewIds.pair_text_view)
        deleteImageView = rootView.findViewById(ViewIds.delete_image_view)
    }

    /**
     * @param onDelete is called only when you click on the delete icon
     */
    fun bind(languagePair: LanguagePair, onDelete: (LanguagePair) -> Unit) {
        // displayName is rendered in the device's default locale, so a code of fr shows as French
        // on an English device.
        val from = Locale(languagePair.from).displayName
        val to = Locale(languagePair.to).displayName

        pairTextView.text = context.getString(StringIds.auto_translate_pair_format, from, to)
            .let { withArrowIcon(context, it) }

        // Setting the listener replaces any earlier one, so rebinding never stacks callbacks; the
        // callback receives the pair captured by this bind.
        deleteImageView.setOnClickListener { onDelete(languagePair) }
    }
}
