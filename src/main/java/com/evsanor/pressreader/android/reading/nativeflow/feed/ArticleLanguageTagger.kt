/*
 * Tags each article it is handed with the configured language and, when TTS is forced but local
 * TTS is unavailable, clears the article's categories. Both settings are read once at
 * construction; forceTts can be changed afterwards.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import android.content.Context
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.di.AppContainer

class ArticleLanguageTagger(private val context: Context): ArticleListener {

    /**
     * An empty string turns off the kicker and language tagging in onArticle.
     */
    private val forcedLanguage: String = context.resources.getString(R.string.force_tts_language)
    /**
     * Calls the appConfig getter below, which reads the container on every access and stores
     * nothing, so it works here even though it is declared later.
     */
    private val ttsAvailable: Boolean = appConfig.settingsOptions.isLocalTTSAvailable
    var forceTts = false

    private val appConfig: AppConfig get() = AppContainer.peekInstance().coreServices

    override fun onArticle(article: Article) {
        // Only fills a blank kicker. The original language is overwritten in the same case.
        if (forcedLanguage.isNotEmpty() && article.kicker.isNullOrEmpty()) {
            article.kicker = forcedLanguage
            article.originalLanguage = forcedLanguage
        }

        // Both conditions must hold before categories are cleared; null categories are left as
        // they are.
        if (forceTts && !ttsAvailable) {
            article.categories?.clear()
        }
    }

}
