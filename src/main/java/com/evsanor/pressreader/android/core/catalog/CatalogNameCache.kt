package com.evsanor.pressreader.android.core.catalog

import com.evsanor.pressreader.android.eventbus.RxBus

class CatalogNameCache(private val storage: NightEditionStorage) {

    private val disposables = g.b.e0.a()

    private val cidNames = mutableMapOf<String, String?>()

    /**
     * Both the saved copy and each catalog loaded event rebuild the map from scratch.
     */
    init {
        disposables.b(g.b.b.s { storage.load { rebuildNameMap(it) } }
            .D())
        disposables.b(RxBus.getInstance()
            .ofType(CustomCatalogXmlLoader.CatalogLoadedEvent::class.java)
            .L { onPublicationsLoaded(it) })
    }

    private fun onPublicationsLoaded(event: CustomCatalogXmlLoader.CatalogLoadedEvent) {
        // Only publications with a night edition name are saved and mapped. An event with none
        // empties both the stored copy and the map.
        val publications = event.publications.filter { it.nightEdition.isNotEmpty() }
        storage.save(publications)
        rebuildNameMap(publications)
    }

    private fun rebuildNameMap(publications: List<CustomCatalogXmlLoader.Publication>) {
        cidNames.clear()
        publications.forEach { pub -> cidNames[pub.cid] = pub.nightEdition }
    }

    operator fun get(cid: String): String? {
        return cidNames[cid]
    }

    /**
     * Returns false until saved or loaded data has at least one mapping.
     */
    fun hasNames(): Boolean {
        return cidNames.isNotEmpty();
    }


}
