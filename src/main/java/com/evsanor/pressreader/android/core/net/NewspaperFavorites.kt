/*
 * Reads and changes the account's favorite publications on the server while keeping the local
 * catalog flag and event listeners in step. getFavoriteCids lists the server's favorites as CIDs,
 * and getNewspaper2 resolves a cid to a Publication locally. setFavorite2 changes local state and
 * broadcasts PublicationFavoriteChanged first, then sends the server request and reverts on
 * failure. setFavoriteByCid chains the lookup and the change. updateLocalFavorite changes only
 * local state and never contacts the server.
 */
package com.evsanor.pressreader.android.core.net

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.events.PublicationFavoriteChanged
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class NewspaperFavorites {
    private val newspaperProvider = AppContainer.peekInstance().catalogMetaProvider
    private val favoritesStore = AppContainer.peekInstance().permissionsAdapter

    fun getFavoriteCids(service: Service?, token: String? = null): Single<List<String>> {
        return ApiRequest(service, "mynewspapers/GetMyNewspapers")
            .setAccessToken(token)
            .get2()
            .map {
                // A reply that is not an array yields an empty list rather than an error. An
                // element without CID makes the mapping throw and fails the Single.
                if (it.isJsonArray) {
                    it.asJsonArray.map { it.asJsonObject["CID"].asString }
                } else {
                    listOf()
                }
            }
    }

    /**
     * Never fails for an unknown cid: it falls back to a Publication carrying only that cid.
     */
    fun getNewspaper2(cid: String): Single<Publication> {
        return Single.fromCallable {
            newspaperProvider.findByCid(cid) ?: Publication().apply { setCid(cid) }
        }
    }

    fun setFavorite2(service: Service?, newspaper: Publication, favorites: Boolean): Completable {
        return Completable
                .fromCallable {
                    if (favorites) {
                        favoritesStore.trackCatalogView(newspaper)
                    } else {
                        favoritesStore.trackCatalogAdd(newspaper)
                    }
                    // The local flag and the event are set before the request is sent, so
                    // listeners see the new state before the server answers.
                    newspaperProvider.updateFavorite(newspaper.cid, service, favorites)
                    RxBus.getInstance().post(PublicationFavoriteChanged(newspaper))
                }.andThen(
                        ApiRequest(service, if (favorites) "mynewspapers/AddByCid" else "mynewspapers/DeleteMyNewspaper")
                                .addQueryParam("cid", newspaper.cid)
                                .get2()
                                .ignoreElement()
                                .doOnError {
                                    // The local flag is set back to its opposite and listeners are
                                    // notified again. doOnError does not consume the error, so the
                                    // Completable still fails.
                                    newspaperProvider.updateFavorite(newspaper.cid, service, !favorites)
                                    RxBus.getInstance().post(PublicationFavoriteChanged(newspaper))
                                }
                )
    }

    /**
     * The lookup runs on the subscribing thread, while setFavorite2, including its local update,
     * runs on the computation scheduler.
     */
    fun setFavoriteByCid(service: Service?, cid: String, favorites: Boolean): Completable {
        return getNewspaper2(cid)
                .observeOn(Schedulers.computation())
                .flatMapCompletable { setFavorite2(service, it, favorites) }
    }

    fun updateLocalFavorite(service: Service?, cidOrTitle: String, favorites: Boolean): Completable {
        // The value is looked up as a cid; an unknown one still yields a Publication carrying it
        // as its cid.
        return getNewspaper2(cidOrTitle)
                .observeOn(Schedulers.computation())
                .doOnSuccess {
                    newspaperProvider.updateFavorite(it.cid, service, favorites)
                    RxBus.getInstance().post(PublicationFavoriteChanged(it))
                }
                .ignoreElement()
    }
}
