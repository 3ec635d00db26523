/*
 * Shows an alert asking whether content should be translated automatically from a source language
 * into a target language. show() first picks one of two prompt variants from the auto-translation
 * repository. It then builds the title, a message view with a check box and both buttons for that
 * variant, logs that the prompt was presented, and displays it. Each button handler reads the
 * check box when clicked, stores the enabled flag in the repository (and, for the general positive
 * button, the language pair too), tells the listener, and dismisses the dialog.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog.autotranslate

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.evsanor.pressreader.android.ColorIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.resources.LanguageCatalog
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.view.scroll.withArrowIcon
import java.util.Locale

class AutoTranslateDialog {

    fun show(
        context: Context,
        content: Content,
        flowType: AnalyticsTracker.EventSource,
        listener: AutoTranslateListener
    ) {
        // The variant is resolved once and passed to every builder below, so the title, message
        // and buttons always match.
        val promptType = resolvePromptType(content.sourceLocale)
        val title = withArrowIcon(context, buildTitle(context, promptType, content))
        // The view is created before the buttons because their click handlers capture it and read
        // its check box only at click time.
        val promptView = createPromptView(context, promptType, content)
        val (positiveLabel, positiveClick) = createPositiveButton(
            context = context,
            promptType = promptType,
            content = content,
            promptView = promptView,
            flowType = flowType,
            listener = listener,
        )
        val (negativeLabel, negativeClick) = createNegativeButton(
            context = context,
            promptType = promptType,
            content = content,
            promptView = promptView,
            flowType = flowType,
            listener = listener,
        )

        // The presented event is logged on every call of show, ahead of building the dialog.
        AppContainer.peekInstance().permissionsAdapter.trackPermissionPrompt(AnalyticsTracker.PermissionResult.PRESENTED)

        AlertDialog.Builder(context, StyleIds.AutoTranslateDialogTheme)
            .setTitle(title)
            .setView(promptView)
            .setPositiveButton(positiveLabel, positiveClick)
            .setNegativeButton(negativeLabel, negativeClick)
            .create()
            .show()
    }

    /**
     * Returns LIMIT_REACHED when the repository's canAddPairFor answers true for the source
     * language, and GENERAL otherwise.
     */
    private fun resolvePromptType(sourceLocale: LanguageCatalog.Language): PromptType {
        val repository = AppContainer.peekInstance().remoteConfig.autoTranslationRepository
        return if (repository.canAddPairFor(sourceLocale)) {
            PromptType.LIMIT_REACHED
        } else {
            PromptType.GENERAL
        }
    }

    private fun createPromptView(
        context: Context,
        promptType: PromptType,
        content: Content,
    ): AutoTranslatePromptView {
        return AutoTranslatePromptView(context)
            .apply {
                setMessage(
                    withArrowIcon(
                        context,
                        buildMessage(context, promptType, content),
                        ColorIds.auto_translate_prompt_highlight
                    )
                )
            }
    }

    private fun buildMessage(
        context: Context,
        promptType: PromptType,
        content: Content,
    ): String {
        return when (promptType) {
            PromptType.GENERAL -> {
                val text = context.getString(StringIds.auto_translate_prompt_message_general)
                // Both arguments are display names in the device's default locale, source first,
                // then target; for example, codes "de" and "en" on an English device give "German"
                // and "English".
                String.format(
                    text,
                    Locale(content.sourceLocale.code).displayName,
                    Locale(content.translationLocale.code).displayName
                )
            }

            // The limit-reached message takes no format arguments, so no language names appear in
            // it.
            PromptType.LIMIT_REACHED -> context.getString(StringIds.auto_translate_prompt_message_limit_reached)
        }
    }

    private fun createPositiveButton(
        context: Context,
        promptType: PromptType,
        content: Content,
        promptView: AutoTranslatePromptView,
        flowType: AnalyticsTracker.EventSource,
        listener: AutoTranslateListener,
    ): Pair<String, (DialogInterface, Int) -> Unit> {
        return when (promptType) {
            PromptType.GENERAL -> {
                // Analytics receives true with the translation code before the source code. The
                // pair is then saved, and the flag is stored as the inverse of the check box, so
                // an unchecked box enables auto-translation.
                context.getString(StringIds.auto_translate_prompt_button_general_positive) to { dialog: DialogInterface, _: Int ->
                    AppContainer.peekInstance().permissionsAdapter.trackPermission(
                        true,
                        content.translationLocale.code,
                        content.sourceLocale.code,
                        flowType
                    )
                    saveLanguagePair(
                        sourceLocale = content.sourceLocale,
                        targetLocale = content.translationLocale,
                        declined = promptView.isChecked,
                    )
                    listener.onConfirmed()
                    dialog.dismiss()
                }
            }

            PromptType.LIMIT_REACHED -> {
                // This is the only path that calls onSkipped; the saved pair is left as it was and
                // only the enabled flag is stored.
                context.getString(StringIds.auto_translate_prompt_button_limit_reached_positive) to { dialog: DialogInterface, _: Int ->
                    saveAutoTranslateChoice(promptView.isChecked)
                    listener.onSkipped()
                    dialog.dismiss()
                }
            }
        }
    }

    private fun createNegativeButton(
        context: Context,
        promptType: PromptType,
        content: Content,
        promptView: AutoTranslatePromptView,
        flowType: AnalyticsTracker.EventSource,
        listener: AutoTranslateListener,
    ): Pair<String, (DialogInterface, Int) -> Unit> {
        return when (promptType) {
            PromptType.GENERAL -> {
                // This declining handler still ends in onConfirmed, as the positive button does,
                // but it saves no language pair.
                context.getString(StringIds.auto_translate_prompt_button_general_negative) to { dialog: DialogInterface, _: Int ->
                    AppContainer.peekInstance().permissionsAdapter.trackPermission(
                        false,
                        content.translationLocale.code,
                        content.sourceLocale.code,
                        flowType
                    )
                    saveAutoTranslateChoice(promptView.isChecked)
                    listener.onConfirmed()
                    dialog.dismiss()
                }
            }

            PromptType.LIMIT_REACHED -> {
                context.getString(StringIds.auto_translate_prompt_button_limit_reached_negative) to { dialog: DialogInterface, _: Int ->
                    saveAutoTranslateChoice(promptView.isChecked)
                    listener.onConfirmed()
                    dialog.dismiss()
                }
            }
        }
    }

    private fun buildTitle(
        context: Context,
        promptType: PromptType,
        content: Content,
    ): String {
        return when (promptType) {
            PromptType.GENERAL -> {
                val text = context.getString(StringIds.auto_translate_prompt_title_general)
                // The title uses the same argument order as the general message: source, then
                // target.
                String.format(
                    text,
                    Locale(content.sourceLocale.code).displayName,
                    Locale(content.translationLocale.code).displayName
                )
            }

            PromptType.LIMIT_REACHED -> context.getString(StringIds.auto_translate_prompt_title_limit_reached)
        }
    }

    /**
     * A checked box counts as declined: it logs DENIED and stores enabled as false; an unchecked
     * box stores true and logs no extra event.
     */
    private fun saveAutoTranslateChoice(declined: Boolean) {
        if (declined) {
            AppContainer.peekInstance().permissionsAdapter.trackPermissionPrompt(AnalyticsTracker.PermissionResult.DENIED)
        }
        AppContainer.peekInstance().remoteConfig.autoTranslationRepository.setAutoTranslateEnabled(!declined)
    }

    private fun saveLanguagePair(
        sourceLocale: LanguageCatalog.Language,
        targetLocale: LanguageCatalog.Language,
        declined: Boolean,
    ) {
        // The repository is taken once, so replacePairFor and the flag update both go to the same
        // instance, in that order.
        val repository = AppContainer.peekInstance().remoteConfig.autoTranslationRepository
        repository.replacePairFor(sourceLocale, targetLocale)
        repository.setAutoTranslateEnabled(!declined)
    }

    /**
     * Carries the two languages; only their code is read here, for display names and analytics.
     */
    data class Content(
        val sourceLocale: LanguageCatalog.Language,
        val translationLocale: LanguageCatalog.Language,
    )

    /**
     * Every button handler calls exactly one of these before dismissing the dialog.
     */
    interface AutoTranslateListener {
        fun onConfirmed()
        fun onSkipped()
    }

    /**
     * Chosen once per show by resolvePromptType; each when over it lists both values, so adding a
     * value forces every builder to handle it.
     */
    enum class PromptType {
        GENERAL,
        LIMIT_REACHED,
    }
}
