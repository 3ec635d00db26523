/*
 * Shows a small popup that names the target language, lets the user turn automatic translation of
 * this source-target pair on or off, and opens a disclaimer. The constructor inflates the layout
 * and finds its views. bind must then fill them and attach listeners before showAtBadge displays
 * the popup. Switch changes go to the repository reached through AppContainer: turning on stores
 * the pair unless the capacity check sends the user to AutoTranslateDialog, and turning off
 * records a tracking event and removes the pair. Tapping the translated-into row or the disclaimer
 * closes the popup.
 */
package com.evsanor.pressreader.android.core.autotranslate

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker.EventSource
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.resources.LanguageCatalog.Language
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.TranslationBadgeView
import com.evsanor.pressreader.android.reading.nativeflow.dialog.autotranslate.AutoTranslateDialog
import com.evsanor.pressreader.android.view.scroll.withArrowIcon

class TranslationPopup(context: Context) : PopupWindow(context) {

    private val translatedIntoContainer: View
    private val translatedIntoLanguageView: AppCompatTextView
    private val autoTranslateContainer: View
    private val autoTranslateFromToView: AppCompatTextView
    private val autoTranslateSwitch: SwitchCompat
    private val disclaimerView: View
    /**
     * Set while the switch is flipped in code, so onAutoTranslateChanged ignores the change this
     * triggers.
     */
    private var suppressSwitchChange = false

    interface Listener {
        fun onConfirm()
        fun onCancel()
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.auto_translation_popup, null)

        val screenSize = DisplayUtils.getScreenSize(context)
        // Each dimension is clamped to the screen, so a dimension resource larger than the display
        // yields the display size.
        width = context.resources.getDimension(R.dimen.translation_popup_width).toInt().coerceAtMost(screenSize.x)
        height = context.resources.getDimension(R.dimen.translation_popup_height).toInt().coerceAtMost(screenSize.y)
        // Being focusable, together with the transparent background set below, lets back presses
        // and outside touches close the popup.
        isFocusable = true

        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        translatedIntoContainer = contentView.findViewById(R.id.translated_into_container)
        translatedIntoLanguageView = contentView.findViewById(R.id.translated_into_language_text_view)
        autoTranslateContainer = contentView.findViewById(R.id.auto_translate_container)
        autoTranslateFromToView = contentView.findViewById(R.id.auto_translate_from_to_text_view)
        autoTranslateSwitch = contentView.findViewById(R.id.auto_translate_switch)
        disclaimerView = contentView.findViewById(R.id.disclaimer_text_view)
    }

    private fun onConfirmClicked(listener: Listener, view: View) {
        listener.onConfirm()
        dismiss()
    }

    private fun onAutoTranslateChanged(
        original: Language,
        translation: Language,
        type: ViewType,
        source: EventSource,
        listener: Listener,
        view: CompoundButton,
        isChecked: Boolean
    ) {
        if (suppressSwitchChange) return
        // When canAddPair holds, the pair is not stored here; the dialog is shown instead and the
        // switch goes back to off.
        if (isChecked && canAddPair(original)) {
            AutoTranslateDialog().show(
                contentView.context,
                AutoTranslateDialog.Content(original, translation),
                type.toFlowType(),
                object : AutoTranslateDialog.AutoTranslateListener {
                    override fun onSkipped() {
                    }

                    // Confirming the dialog reports onCancel to the caller and closes this popup.
                    override fun onConfirmed() {
                        listener.onCancel()
                        dismiss()
                    }
                }
            )
            // Revert to previous state (off)
            suppressSwitchChange = true
            // Flipped under the suppress flag so that the reverting change does not re-enter this
            // handler.
            autoTranslateSwitch.isChecked = !isChecked
            suppressSwitchChange = false
        } else {
            applyAutoTranslate(original, translation, source, isChecked)
        }
    }

    private fun onDisclaimerClicked(view: View) {
        showDisclaimerDialog()
        dismiss()
    }

    private fun applyAutoTranslate(
        original: Language,
        translation: Language,
        source: EventSource,
        isChecked: Boolean
    ) {
        val repo = AppContainer.peekInstance().remoteConfig.autoTranslationRepository
        val analytics = AppContainer.peekInstance().permissionsAdapter
        // Turning on replaces any pair from the same source and turns the settings switch on.
        // Turning off calls trackSource with the target code before the source code, then removes
        // the pair.
        if (isChecked) {
            repo.replacePairFor(original, translation)
        } else {
            analytics.trackSource(translation.code, original.code, source)
            repo.removeLanguagePair(LanguagePair(original.code, translation.code))
        }
    }

    private fun isPairEnabled(original: Language, translation: Language, type: ViewType) =
        AppContainer.peekInstance().remoteConfig.autoTranslationRepository
            .isPairEnabled(original, translation, type)

    private fun hasEnabledTypes() =
        AppContainer.peekInstance().remoteConfig.autoTranslationRepository.hasAnyEnabledType()

    private fun canAddPair(original: Language) =
        AppContainer.peekInstance().remoteConfig.autoTranslationRepository
            .canAddPairFor(original)

    private fun showDisclaimerDialog() {
        with(contentView.context) {
            AppContainer.peekInstance().cacheProvider.createAlertDialog(
                this,
                R.style.TranslationDisclaimerDialog,
                getString(R.string.translation_disclaimer_title),
                getString(R.string.translation_disclaimer_message)
            ).show()
        }
    }

    /**
     * Maps the view type to the event source passed to the dialog.
     */
    private fun ViewType.toFlowType(): EventSource = when (this) {
        ViewType.TEXT_VIEW -> EventSource.DOWNLOADED_ISSUE
        ViewType.ARTICLE_DETAILS -> EventSource.DOWNLOADED_ARTICLE
    }

    fun bind(original: Language, translation: Language, type: ViewType, source: EventSource, listener: Listener) {
        // The switch row is shown only if at least one view type is enabled in the repository.
        autoTranslateContainer.isVisible = hasEnabledTypes()
        translatedIntoLanguageView.text = translation.displayName
        autoTranslateFromToView.text = withArrowIcon(
            contentView.context,
            contentView.context.getString(
                R.string.auto_translate_from_to,
                original.displayName,
                translation.displayName
            ),
            R.color.auto_translate_arrow
        )

        // Shows whether the pair is stored and usable for this view type; it is set before this
        // call's listener is attached.
        autoTranslateSwitch.isChecked = isPairEnabled(original, translation, type)

        translatedIntoContainer.setOnClickListener { onConfirmClicked(listener, it) }
        autoTranslateSwitch.setOnCheckedChangeListener { view, isChecked ->
            onAutoTranslateChanged(
                original,
                translation,
                type,
                source,
                listener,
                view,
                isChecked
            )
        }
        disclaimerView.setOnClickListener { onDisclaimerClicked(it) }
    }

    fun showAtBadge(translationBadgeView: TranslationBadgeView) {
        val fabLocation = IntArray(2).also { translationBadgeView.getLocationOnScreen(it) }
        // Placed bottom-center in the badge's window, 144 dp up from the bottom edge, whatever the
        // badge's own position.
        super.showAtLocation(
            translationBadgeView,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            DisplayUtils.dp(144)
        )
    }
}
