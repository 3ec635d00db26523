/*
 * Builds the catalog search view model and repository; the repository's article search mode comes
 * from the passed configuration's feature flags.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.catalogsearch.SearchRepository
import com.evsanor.pressreader.android.catalogsearch.SearchViewModel
import com.evsanor.pressreader.android.core.config.AppConfig

class AppConfigProviders {
    /**
     * Four of the five constructor flags are fixed. The last is the negation of
     * nonContextualSearchEnabled, read from the shared AppContainer at call time rather than from
     * appConfiguration.
     */
    fun provideSearchViewModel(appConfiguration: AppConfig): SearchViewModel = SearchViewModel(
        true,
        false,
        false,
        false,
        !AppContainer.peekInstance().getCoreServices().catalogSettings.nonContextualSearchEnabled
    )

    fun provideSearchRepository(appConfiguration: AppConfig): SearchRepository =
        SearchRepository(appConfiguration.featureFlags.isArticleSearchV2Enabled)
}
