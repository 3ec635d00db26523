/*
 * Builds the read-later collection provider for the current account. A CollectionFlowProvider with
 * both offlineMode and saveCacheMode set to true is wrapped in a CachingFlowProvider whose store
 * name is derived from the profile id. An ArticleLanguageTagger with forceTts enabled is added as
 * a processor.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class ProviderFactory {
    companion object {
        fun createCollectionProvider(): DataProvider {
            val service =  AppContainer.peekInstance().account.currentService
            val profileId = AppContainer.peekInstance().account.currentService?.userName
            val languageTagger = ArticleLanguageTagger(AppContainer.peekInstance().appContext)
                    .also { it.forceTts = true }
            return CollectionFlowProvider(service,
                    profileId,
                    Collection.createReadLater(),
                    true,
                    true)
                    .let {
                        // When currentService is null, profileId is null and the Kotlin template
                        // produces the name "collection_null".
                        CachingFlowProvider(it, "collection_$profileId")
                                .apply { addProcessor(languageTagger) }
                    }
        }
    }
}
