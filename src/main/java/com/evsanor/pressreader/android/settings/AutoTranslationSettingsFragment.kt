/*
 * Builds the auto-translation settings screen from the repository held by AppContainer.
 * onViewCreated sets each of the two checkboxes from the repository and then wires it to write
 * changes back. It keeps the description text and consent checkbox in fields so the main toggle
 * can enable or disable them, and it adds one row per stored language pair. Deleting a row asks
 * for confirmation, then tracks the event, removes the pair from the repository and removes that
 * row from the container. The repository is fetched again on every access rather than cached.
 */
package com.evsanor.pressreader.android.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.autotranslate.LanguagePair
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.view.scroll.withArrowIcon
import java.util.Locale

class AutoTranslationSettingsFragment : Fragment() {

    companion object

    /**
     * Nullable because they are only assigned in onViewCreated; until then setPairsEnabled leaves
     * them untouched.
     */
    private var secondaryCheckBox: CheckBox? = null
    private var infoText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResIdsMain.fragment_auto_translation_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val autoTranslateCheckBox = view.findViewById<AppCompatCheckBox>(ViewIds.auto_translate_checkbox).apply {
            // The initial state is set before the listener is attached, so restoring the saved
            // value does not write it back to the repository.
            isChecked = isAutoTranslateOn
            setOnCheckedChangeListener { _, checked -> setAutoTranslateEnabled(checked) }
        }

        infoText = view.findViewById(ViewIds.auto_translate_description)

        secondaryCheckBox = view.findViewById<AppCompatCheckBox>(ViewIds.auto_translate_consent_checkbox).apply {
            isChecked = isSecondaryOn
            setOnCheckedChangeListener { _, checked -> setTranslationConsent(checked) }
        }

        // This must run after infoText and secondaryCheckBox are assigned, or the null-safe calls
        // in setPairsEnabled would have nothing to disable; when the feature is on, both keep
        // their inflated state.
        if (!isAutoTranslateOn) {
            setPairsEnabled(false)
        }

        view.findViewById<AppCompatTextView>(ViewIds.auto_translate_info).apply {
            setOnClickListener { showErrorDialog() }
        }

        populatePairs(view)
    }

    /**
     * Appends rows in the order the repository returns the pairs; the container comes from the
     * freshly inflated view, so it starts with only these rows.
     */
    private fun populatePairs(rootView: View) {
        val translation = AppContainer.peekInstance().remoteConfig.autoTranslationRepository
        val container = rootView.findViewById<ViewGroup>(ViewIds.pairs_container)
        val pairs = translation.languagePairs

        pairs.forEach { pair ->
            val view = createPairView(container, pair)
            container.addView(view)
        }
    }

    /**
     * Stores the new flag first, then enables or disables the controls that depend on it.
     */
    private fun setAutoTranslateEnabled(isChecked: Boolean) {
        val translation = AppContainer.peekInstance().remoteConfig.autoTranslationRepository

        translation.setAutoTranslateFlag(isChecked)
        setPairsEnabled(isChecked)
    }

    /**
     * Maps the checkbox to ALLOWED or DENIED for tracking and stores the same value through
     * setAutoTranslateEnabled.
     */
    private fun setTranslationConsent(isChecked: Boolean) {
        val result =
            if (isChecked) AnalyticsTracker.PermissionResult.ALLOWED else AnalyticsTracker.PermissionResult.DENIED
        val permissionAdapter = AppContainer.peekInstance().permissionsAdapter
        val translation = AppContainer.peekInstance().remoteConfig.autoTranslationRepository

        permissionAdapter.trackPermissionPrompt(result)
        translation.setAutoTranslateEnabled(isChecked)
    }

    /**
     * Only the description text and consent checkbox change here; the pair rows stay as they are.
     */
    private fun setPairsEnabled(enabled: Boolean) {
        infoText?.isEnabled = enabled
        secondaryCheckBox?.isEnabled = enabled
    }

    /**
     * The row passes itself into the delete callback so that the confirmation can remove exactly
     * this row from the container.
     */
    private fun createPairView(container: ViewGroup, pair: LanguagePair): View {
        val context = requireContext()
        return AutoTranslationPairSettingsView(context).apply {
            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            bind(pair) { languagePair -> showDeleteConfirmation(container, this, languagePair) }
        }
    }

    /**
     * Read on each access, so the checkbox reflects isAutoTranslateAvailable at the moment
     * onViewCreated runs.
     */
    private val isAutoTranslateOn get() = AppContainer.peekInstance().remoteConfig.autoTranslationRepository.isAutoTranslateAvailable()

    private val isSecondaryOn get() = AppContainer.peekInstance().remoteConfig.autoTranslationRepository.isUserAutoTranslateEnabled()

    /**
     * Returns without showing anything when the fragment is not attached and context is null.
     */
    private fun showErrorDialog() {
        val context = context ?: return
        AppContainer.peekInstance().cacheProvider.createAlertDialog(
            context,
            StyleIds.alert_dialog_theme,
            context.getString(StringIds.auto_translate_info_title),
            context.getString(StringIds.auto_translate_info_message)
        ).show()
    }

    /**
     * The message uses the same formatted pair text as the row. Confirming tracks the source,
     * removes the pair from the repository, removes the row and dismisses the dialog. Cancel only
     * dismisses.
     */
    private fun showDeleteConfirmation(parent: ViewGroup, view: View, languagePair: LanguagePair) {
        val from = Locale(languagePair.from).displayName
        val to = Locale(languagePair.to).displayName
        val message = getString(StringIds.auto_translate_pair_format, from, to).let { withArrowIcon(requireContext(), it) }
        AlertDialog.Builder(requireContext(), StyleIds.alert_dialog_theme).apply {
            setTitle(StringIds.auto_translate_delete_pair_title)
            setMessage(message)
            setPositiveButton(getString(StringIds.auto_translate_delete_pair_confirm)) { dialog, _ ->
                val permissionsAdapter = AppContainer.peekInstance().permissionsAdapter
                // Tracking passes to before from, in that order, and runs before the pair is
                // removed.
                permissionsAdapter.trackSource(to, from, AnalyticsTracker.EventSource.SETTINGS)

                AppContainer.peekInstance().remoteConfig.autoTranslationRepository.removeLanguagePair(languagePair)
                parent.removeView(view)

                dialog.dismiss()
            }
            setNegativeButton(getString(StringIds.auto_translate_delete_pair_cancel)) { dialog, _ -> dialog.dismiss() }
        }.create().show()
    }
}
