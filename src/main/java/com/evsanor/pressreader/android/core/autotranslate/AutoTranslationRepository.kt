/*
 * Stores the user's language pairs and switches through settings, and answers whether a given view
 * type should translate between two languages. Per-type availability lives in featureEnabled,
 * which only applyFeatureFlags sets, from the coordinator's enabled state and a config bit mask.
 * Most queries combine it with the settings switch read by isAutoTranslateAvailable. Pair edits go
 * straight to AppSettings, and the configured limit is passed on when a pair is added.
 */
package com.evsanor.pressreader.android.core.autotranslate

import com.evsanor.pressreader.android.core.analytics.TrackerDispatcher
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.config.AppSettings
import com.evsanor.pressreader.android.core.resources.LanguageCatalog.Language
import java.util.Locale

class AutoTranslationRepository(
        private val appConfiguration: AppConfig,
        private val userSettings: AppSettings,
        private val analyticsService: TrackerDispatcher
) {

    // Per-type availability of auto-translation.
    // Start disabled; updated by applyFeatureFlags().
    private val featureEnabled = mutableMapOf(
        ViewType.ARTICLE_DETAILS to false,
        ViewType.TEXT_VIEW to false
    )

    /**
     * Read on each access, so a config change takes effect at the next add or capacity check.
     */
    private val maxLanguagePairs
        get() = appConfiguration.featureFlags.autoTranslationLimit

    val languagePairs
        get() = userSettings.autoTranslationPairs

    fun isUserAutoTranslateEnabled() = userSettings.canOfferAutoTranslation()

    // Runtime gating: global flag + per-type feature flag + explicit no-op for same language.
    fun shouldAutoTranslate(
        source: Language?,
        translate: Language?,
        type: ViewType
    ): Boolean {
        if (source == null || translate == null || source == translate) return false
        // A stored pair for exactly this source and target makes this return false before any flag
        // is checked.
        if (languagePairs.any { it.from == source.code && it.to == translate.code }) return false
        return isAutoTranslateAvailable() && isUserAutoTranslateEnabled() && featureEnabled[type] == true
    }

    fun setAutoTranslateEnabled(enabled: Boolean) {
        // The same value is passed to analytics before the offer setting is stored.
        analyticsService.setAnalyticsEnabled(enabled)
        userSettings.setCanOfferAutoTranslation(enabled)
    }

    fun setAutoTranslateFlag(enabled: Boolean) {
        userSettings.setAutoTranslationInSettings(enabled)
    }

    fun findTranslationTarget(languageFrom: String?, type: ViewType): Language? {
        // featureEnabled holds both view types, so featureEnabled[type] == false is the same as
        // the type not being enabled.
        if (languageFrom.isNullOrEmpty() ||
            !isAutoTranslateAvailable() ||
            featureEnabled[type] == false
        ) {
            return null
        }

        // Only the first pair for the source is used, and the returned Language takes its name
        // from Locale; for example, target code fr gives French under an English default locale.
        return languagePairs.firstOrNull { it.from == languageFrom }?.run {
            Language(to, Locale(to).displayName)
        }
    }

    fun isPairEnabled(original: Language, translation: Language, type: ViewType): Boolean =
        isAutoTranslateAvailable() && isEnabledFor(type) && languagePairs.any { it.from == original.code && it.to == translation.code }

    fun isAutoTranslateAvailable(): Boolean {
        return userSettings.isAutoTranslationInSettings()
    }

    fun hasAnyEnabledType(): Boolean {
        return featureEnabled.values.any { it }
    }

    fun isEnabledFor(type: ViewType): Boolean {
        return featureEnabled[type] == true
    }

    fun canAddPairFor(original: Language): Boolean {
        // Returns true only when the stored pairs number at least maxLanguagePairs and none of
        // them starts from this language; with a limit of 3, three pairs, none from de, gives true
        // for de.
        return languagePairs.size >= maxLanguagePairs &&
            languagePairs.none { it.from == original.code }
    }

    fun removeLanguagePair(autoTranslationLanguagePair: LanguagePair) {
        userSettings.removeAutoTranslationPair(autoTranslationLanguagePair)
    }

    fun replacePairFor(original: Language, translation: Language) {
        // Every pair from the same source is removed first, so no earlier pair from this source
        // remains alongside the new one.
        languagePairs.forEach {
            if (it.from == original.code) {
                userSettings.removeAutoTranslationPair(it)
            }
        }
        // Adding a pair also turns the settings switch on, so isAutoTranslateAvailable becomes
        // true.
        setAutoTranslateFlag(true)
        userSettings.addAutoTranslationPair(
            LanguagePair(original.code, translation.code),
            maxLanguagePairs
        )
    }

    // Derive the per-type flags from the configured bit mask.
    fun applyFeatureFlags(enabled: Boolean) {
        if (enabled) {
            // Bit 1 enables TEXT_VIEW and bit 2 enables ARTICLE_DETAILS: mask 3 enables both, mask
            // 2 only article details, and mask 0 neither.
            val mask = appConfiguration.featureFlags.autoTranslationFlows
            val text = (mask and 1) == 1
            val article = (mask and 2) == 2
            featureEnabled[ViewType.ARTICLE_DETAILS] = article
            featureEnabled[ViewType.TEXT_VIEW] = text
        } else {
            featureEnabled[ViewType.ARTICLE_DETAILS] = false
            featureEnabled[ViewType.TEXT_VIEW] = false
        }
    }
}
