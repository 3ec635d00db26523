package com.evsanor.pressreader.android.core.catalog;

import android.util.LongSparseArray;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.CatalogRef;
import com.evsanor.pressreader.android.core.events.ServiceFlag;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.eventbus.RxBus;

/**
 * Holds one CatalogUpdater per service id. Instances are created on demand and removed when a
 * ServiceFlag event arrives.
 */
public class CatalogRegistry {
    private static g.b.e0.a disposables = new g.b.e0.a();
    private static final LongSparseArray<CatalogUpdater> catalogsByService = new LongSparseArray<>();

    public static CatalogUpdater getCatalog(Service service) {
        return getOrCreateCatalog(service, false);
    }

    /**
     * Returns null for a null service. An existing instance receives the flag in checkForUpdates;
     * a new instance always checks with false from its constructor.
     */
    public static synchronized CatalogUpdater getOrCreateCatalog(Service service, boolean checkForUpdates) {
        if (service == null)
            return null;

        if (catalogsByService.indexOfKey(service.getId()) >= 0) {
            CatalogUpdater pub = catalogsByService.get(service.getId());
            pub.checkForUpdates(checkForUpdates);
            return pub;
        } else {
            CatalogUpdater pub = new CatalogUpdater(service);
            catalogsByService.put(service.getId(), pub);
            return pub;
        }
    }

    public static void subscribeToEvents() {
        // A ServicePair only ensures that a catalog exists for its first service.
        disposables.b(RxBus.getInstance().ofType(ServicePair.class)
                .B(g.b.k0.a.a())
                .L(servicePair -> getCatalog(servicePair.getFirst())));

        disposables.b(RxBus.getInstance().ofType(ServiceFlag.class)
                .B(g.b.k0.a.a())
                .L(serviceFlag -> removeCatalog(serviceFlag.getService())));
    }

    private static void removeCatalog(Service service) {
        // Creates the instance if absent, so a reset always runs before removal. Listeners receive
        // the removed instance through CatalogRef.
        final CatalogUpdater catalog = getCatalog(service);
        catalog.resetCatalog();
        catalogsByService.remove(service.getId());
        RxBus.getInstance().post(new CatalogRef(catalog));
    }
}
