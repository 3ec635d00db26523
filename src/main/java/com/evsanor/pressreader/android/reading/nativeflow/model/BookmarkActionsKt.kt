package com.evsanor.pressreader.android.reading.nativeflow.model

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.events.ArticleBookmarkEvent
import com.evsanor.pressreader.android.di.ServiceLocator
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID

/**
 * Local services can always bookmark; other services need the OEM build flag.
 */
fun canBookmark(service: Service): Boolean {
    return service.isLocal ||
            ServiceLocator.getInstance().coreServices.oemBuildParams.isBookmarkingEnabled
}

fun toggleBookmark(service: Service,
                   article: Article,
                   updateViewAction: () -> Unit): Completable {
    // Bookmark state is toggled on the article first so the view updates at once. The server call
    // below then confirms the change, and doOnError reverts it.
    val collectionsService = ServiceLocator.getInstance().flowHolder
    val readLaterCollection = Collection.createReadLater()

    // No bookmark id and no collections means "not bookmarked", so Read Later is added. Any other
    // state is treated as bookmarked and cleared.
    if (article.bookmarkId.isNullOrEmpty()) {
        if (article.collections.isEmpty()) {
            article.collections.add(readLaterCollection.id)
        } else {
            article.collections.clear()
            article.bookmarkId = null
        }
    } else {
        article.collections.clear()
        article.bookmarkId = null
    }

    updateViewAction()

    // The server's current collections for the article decide what is actually sent. The local
    // toggle above only drives the immediate view.
    return collectionsService.getArticleCollections(service, article.baseLongArticleId)
            .map { json ->
                val addToCollection = mutableSetOf<Collection>()
                article.parseCollections(json.asJsonObject.getAsJsonArray("collections"))
                // When the server already lists collections, an empty set is sent. Otherwise Read
                // Later is the only target.
                if (article.hasCollections()) {
                    addToCollection.clear()
                } else {
                    addToCollection.add(readLaterCollection)
                }

                // This blocks the thread running map until the add finishes. Its error propagates
                // and triggers doOnError below.
                collectionsService.addToCollections(service, article, addToCollection).blockingAwait()

                if (addToCollection.isEmpty()) {
                    article.collections.clear()
                    article.bookmarkId = null
                } else {
                    article.collections.add(readLaterCollection.id)
                }

                ServiceLocator.getInstance().analyticsTracker.PR_Bookmark_Changed(article, "added")
                RxBus.getDefault().postEvent(ArticleBookmarkEvent(article))
            }
            .ignoreElement()
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Reverses the toggle. Empty collections mean it had been cleared, so the
                // bookmarked state is restored with a locally generated id.
                if (article.collections.isEmpty()) {
                    article.collections.add(readLaterCollection.id)
                    article.bookmarkId = UUID.randomUUID().toString()
                } else {
                    article.collections.clear()
                    article.bookmarkId = null
                }
            }
}
