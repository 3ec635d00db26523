/*
 * Keeps an in-memory map from publication cid to its night-edition name. It is filled once at
 * construction from what NightEditionStorage saved earlier. After that, each CatalogLoadedEvent on
 * RxBus replaces it, and the filtered list is saved so the next start sees it.
 */
package com.evsanor.pressreader.android.core.catalog

import com.evsanor.pressreader.android.eventbus.RxBus
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable

class CatalogNameCache(private val storage: NightEditionStorage) {

    private val disposables = CompositeDisposable()

    private val cidNames = mutableMapOf<String, String?>()

    init {
        disposables.add(Completable.fromAction { storage.load { rebuildNameMap(it) } }
            .subscribe())
        disposables.add(RxBus.getInstance()
            .ofType(CustomCatalogXmlLoader.CatalogLoadedEvent::class.java)
            .subscribe { onPublicationsLoaded(it) })
    }

    private fun onPublicationsLoaded(event: CustomCatalogXmlLoader.CatalogLoadedEvent) {
        // Only publications with a night edition are kept, so the saved list and the map hold just
        // those.
        val publications = event.publications.filter { it.nightEdition.isNotEmpty() }
        storage.save(publications)
        rebuildNameMap(publications)
    }

    private fun rebuildNameMap(publications: List<CustomCatalogXmlLoader.Publication>) {
        // Clearing first drops cids missing from the newer list, and a duplicate cid keeps its
        // last entry.
        cidNames.clear()
        publications.forEach { pub -> cidNames[pub.cid] = pub.nightEdition }
    }

    fun nameOf(cid: String): String? {
        return cidNames[cid]
    }

    fun hasNames(): Boolean {
        return cidNames.isNotEmpty();
    }


}
