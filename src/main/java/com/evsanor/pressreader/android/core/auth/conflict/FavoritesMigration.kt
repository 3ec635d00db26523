/*
 * Copies a source user's favorite publications onto a target service according to a conflict mode.
 * resolve fetches the source user's favorite cids on the account's default service and the
 * target's own cids, and zips the two lists into mergeFavorites. It then marks every resulting cid
 * as a local favorite on the target.
 */
package com.evsanor.pressreader.android.core.auth.conflict

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.NewspaperFavorites
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class FavoritesMigration(val strategy: ConflictMode) : ConflictResolver {

    private fun setFavoriteLocally(service: Service, cid: String) =
        NewspaperFavorites().updateLocalFavorite(service, cid, true).toObservable<Unit>()

    private fun setAllFavoritesLocally(to: Service, cids: List<String>) =
        Observable.fromIterable(cids).flatMap { setFavoriteLocally(to, it) }.ignoreElements()

    /**
     * Example with source [a, b] and target [b, c]: Overwrite unfavorites c and returns [a, b];
     * Merge returns [a, b] and leaves c; any other mode returns an empty list, so nothing is
     * marked.
     */
    private fun mergeFavorites(to: Service, fromFavorites: List<String>, toFavorites: List<String>): List<String> {
        return when (strategy) {
            ConflictMode.Overwrite -> {
                // Remove the target's own favorites that the source does not have before taking over the source ones
                toFavorites.filterNot { it in fromFavorites }.forEach {
                    // This call is not awaited, and its result and error are both discarded.
                    NewspaperFavorites().setFavoriteByCid(to, it, false).subscribe({}, {})
                }
                fromFavorites
            }
            ConflictMode.Merge -> fromFavorites
            else -> {
                emptyList()
            }
        }
    }

    override fun resolve(from: String, to: Service): Completable {
        return NewspaperFavorites().getFavoriteCids(AppContainer.peekInstance().account.defaultService, from)
            .zipWith(NewspaperFavorites().getFavoriteCids(to), { fromFavorites, toFavorites -> mergeFavorites(to, fromFavorites, toFavorites) })
            .flatMapCompletable { setAllFavoritesLocally(to, it) }
            .subscribeOn(Schedulers.computation())
    }

}
