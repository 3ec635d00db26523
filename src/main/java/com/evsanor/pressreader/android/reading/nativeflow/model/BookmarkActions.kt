/*
 * Bookmark helpers: a permission check and a toggle. The toggle flips the article's local bookmark
 * state at once, refreshes the view, then syncs with the server. It looks up the article's
 * collections and applies the read-later collection only when the server reports none. The
 * returned Completable does nothing until subscribed, and on error the local state is flipped
 * again.
 */
@file:JvmName("BookmarkActionsKt")

package com.evsanor.pressreader.android.reading.nativeflow.model

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.events.CatalogHolder
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID

/**
 * Registered users can always bookmark; other services need the bookmarks feature flag.
 */
fun canBookmark(service: Service): Boolean {
    return service.isRegisteredUser ||
            AppContainer.peekInstance().coreServices.featureFlags.isBookmarksEnabled
}

fun toggleBookmark(service: Service,
                   article: Article,
                   updateViewAction: () -> Unit): Completable {
    val collectionsService = AppContainer.peekInstance().flowHolder
    val readLaterCollection = Collection.createReadLater()

    // An article with a legacyName always counts as bookmarked and is cleared; otherwise, empty
    // ids means not bookmarked, so the read-later id is added.
    if (article.legacyName.isNullOrEmpty()) {
        if (article.ids.isEmpty()) {
            article.ids.add(readLaterCollection.id)
        } else {
            article.ids.clear()
            article.legacyName = null
        }
    } else {
        article.ids.clear()
        article.legacyName = null
    }

    // Runs before any network work, so the view shows the flipped state even if the Completable is
    // never subscribed.
    updateViewAction()

    return collectionsService.searchCollections(service, article.getRootArticleId())
            .map { json ->
                val addToCollection = mutableSetOf<Collection>()
                // The server's collections replace the local ids. If any exist, an empty set is
                // sent; if none exist, read later is sent.
                article.setIdsFromJson(json.asJsonObject.getAsJsonArray("collections"))
                if (article.hasIds()) {
                    addToCollection.clear()
                } else {
                    addToCollection.add(readLaterCollection)
                }

                // blockingAwait waits inside map, so the local update below runs only after the
                // selection call completes, and its error propagates out.
                collectionsService.applyCollectionSelection(service, article, addToCollection).blockingAwait()

                // Local state is set to match what was sent: an empty set clears the ids, and
                // otherwise the read-later id is added.
                if (addToCollection.isEmpty()) {
                    article.ids.clear()
                    article.legacyName = null
                } else {
                    article.ids.add(readLaterCollection.id)
                }

                AppContainer.peekInstance().permissionsAdapter.trackContentView(article, "added")
                RxBus.getInstance().post(CatalogHolder(article))
            }
            .ignoreElement()
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Flips whatever state the article has at failure time; a bookmark restored this
                // way gets a random legacyName.
                if (article.ids.isEmpty()) {
                    article.ids.add(readLaterCollection.id)
                    article.legacyName = UUID.randomUUID().toString()
                } else {
                    article.ids.clear()
                    article.legacyName = null
                }
            }
}
