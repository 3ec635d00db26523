/*
 * Holds the process-wide feed provider and builds it from the OEM build parameters. createSource
 * picks one provider by priority: feed type None gives an empty source, a home collection id gives
 * a cached bookmarks source, a publisher channel gives a profile feed, and anything else gives the
 * cached home feed. It then attaches a language tagger and stores the provider in current.
 * Touching the companion for the first time runs this build.
 */
package com.evsanor.pressreader.android.reading.nativeflow.feed

import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.core.social.UserSummary
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

class FlowSourceHolder {
    companion object {
        var current: DataProvider = createSource()

        fun createSource(): DataProvider {
            val userService = AppContainer.peekInstance().account.currentService!!
            val appConfig = AppContainer.peekInstance().coreServices
            val appContext = AppContainer.peekInstance().appContext

            val languageTagger = ArticleLanguageTagger(appContext)
            with(appConfig.oemBuildParams) {
                // Checked first, so a configured collection or channel is ignored when the feed
                // type is None.
                if (appConfig.oemBuildParams.homeFeedType == AppConfig.NewsFeedApi.None) {
                    current = EmptyFlowSource(userService)
                } else if (homeCollectionId.isNotEmpty()) {
                    // publisherChannel is passed as the profile id of the bookmarks request.
                    val service = BookmarksFlowSource(
                            userService, publisherChannel,
                            collection = Collection.createWithIdAndName(homeCollectionId, homeCollectionName),
                            cachePreferred = true)

                    // The cache key carries the collection id; for example, id abc gives
                    // collectionz_abc.
                    val cacheKey = "collectionz_$homeCollectionId"
                    current = CachingFlowProvider(service, cacheKey)
                } else if (publisherChannel.isNotEmpty()) {
                    // This channel feed is not wrapped in CachingFlowProvider, unlike the other
                    // two network sources.
                    val service = UserProfileFeed(userService, UserSummary(publisherChannel, null), true)

                    current = service
                } else {
                    val service = HomeFeedSource(userService)
                    // The cache key includes the service id, so each account's home feed is cached
                    // under its own key.
                    val cacheKey = "homefeed_${userService.id}"

                    current = CachingFlowProvider(service, cacheKey)
                }
            }

            // Every branch gets the tagger, including the empty source; each call builds a new
            // provider and a new tagger.
            current.addProcessor(languageTagger)

            return current
        }
    }
}
