/*
 * Keeps one CatalogUpdater per service id in a process-wide LongSparseArray, guarded by the class
 * lock. Lookups create updaters on demand, and each lookup re-runs the update check. RxBus events
 * create an updater for a service (ServicePair) or reset and drop it (ServiceFlag). A CatalogRef
 * event then carries the dropped instance to listeners.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.util.LongSparseArray;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.events.CatalogRef;
import com.evsanor.pressreader.android.core.events.ServiceFlag;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.eventbus.RxBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CatalogRegistry {
    private static CompositeDisposable disposables = new CompositeDisposable();
    private static final LongSparseArray<CatalogUpdater> catalogsByService = new LongSparseArray<>();

    public static CatalogUpdater getCatalog(Service service) {
        return getOrCreateCatalog(service, false);
    }

    /**
     * An existing updater re-evaluates checkForUpdates on each lookup, so even getCatalog with
     * false can start a refresh once the interval has passed. A new updater runs the same check
     * from its constructor.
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

    /**
     * Each call adds a new pair of subscriptions, so calling it twice handles each event twice.
     */
    public static void subscribeToEvents() {
        disposables.add(RxBus.getInstance().ofType(ServicePair.class)
                .observeOn(Schedulers.computation())
                .subscribe(servicePair -> getCatalog(servicePair.getFirst())));

        disposables.add(RxBus.getInstance().ofType(ServiceFlag.class)
                .observeOn(Schedulers.computation())
                .subscribe(serviceFlag -> removeCatalog(serviceFlag.getService())));
    }

    /**
     * Looks up the service through getCatalog, so an unknown service gets an updater created and
     * then immediately reset and removed. If an update is running, resetCatalog only flags the
     * wipe, but the entry is removed from the map either way. The event is posted outside the
     * lock.
     */
    private static void removeCatalog(Service service) {
        final CatalogUpdater catalog;
        synchronized (CatalogRegistry.class) {
            catalog = getCatalog(service);
            catalog.resetCatalog();
            catalogsByService.remove(service.getId());
        }
        RxBus.getInstance().post(new CatalogRef(catalog));
    }
}
