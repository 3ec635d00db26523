/*
 * Keeps an in-memory list of services judged reachable and publishes copies of it through a
 * BehaviorSubject, which observers receive on the main thread. Every check runs on a private
 * single-thread TaskExecutor, so checks execute one at a time in submission order. Checks are
 * triggered by construction, network changes, RxBus add and remove events, explicit refresh calls
 * and staleness. A check probes the repository's services grouped by host, replaces and
 * republishes the list when the result differs, and separately keeps a general reachable flag that
 * is refreshed at most every five minutes.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.events.ServiceFlag;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.BaseUrlLoader;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.NetworkChecker;
import com.evsanor.pressreader.android.core.servicedb.ServiceDao;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ServiceReachabilityChecker {
    private final NetworkChecker client;
    private final ServiceRepository repository;
    private final Disposable networkSubscription;
    private final Disposable serviceAddedSubscription;
    private final Disposable serviceRemovedSubscription;
    private final TaskExecutor executor;
    /**
     * Holds the result of the client's probe with a null service; isOnline falls back to it only
     * when the repository has no services.
     */
    private boolean reachable;
    /**
     * Time the check task last ran; 0 means it has never run, so the first run seeds the list and
     * refreshIfStale always schedules a check.
     */
    private long lastCheckTime;
    /**
     * Throttle for updateReachable; setting it to 0 makes the next update probe.
     */
    private long lastReachabilityCheckTime;
    private final BehaviorSubject<List<Service>> servicesSubject;
    /**
     * Guarded by its own monitor; readers copy it under the lock rather than iterate it directly.
     */
    private final List<Service> services = new ArrayList<>();

    public interface ServicesConsumer extends Consumer<List<Service>> {
    }

    public ServiceReachabilityChecker(NetworkChecker client, ServiceRepository repository) {
        this.client = client;
        this.repository = repository;
        this.servicesSubject = BehaviorSubject.create();
        // One core thread and one maximum thread, so checks never overlap and later ones wait in
        // the queue.
        this.executor = new TaskExecutor("ServiceReachability", 1, 1);
        this.networkSubscription = NetworkMonitor.subscribeToConnectionChanges(connected -> onNetworkChanged(connected));
        this.serviceAddedSubscription = RxBus.getInstance()
                .ofType(ServicePair.class)
                .observeOn(Schedulers.computation()).subscribe(strings -> onServiceAdded(strings));
        // Only ServiceFlag events whose isEnabled() is true lead to a removal.
        this.serviceRemovedSubscription = RxBus.getInstance()
                .ofType(ServiceFlag.class)
                .filter(ServiceFlag::isEnabled)
                .observeOn(Schedulers.computation()).subscribe(strings -> onServiceRemoved(strings));

        // Queues the first check, which loads every repository service into the list before
        // probing.
        scheduleReachabilityCheck();
    }

    private void onServiceRemoved(ServiceFlag serviceFlag) {
        removeService(serviceFlag.getService());
    }

    private void saveServices() {
        try {
            List<Service> copy;
            synchronized (services) {
                copy = new ArrayList<>(services);
            }
            // Publishes a snapshot, so later changes to the live list do not reach observers until
            // the next publish.
            servicesSubject.onNext(copy);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void removeService(Service service) {
        if (service != null) {
            boolean changed;
            synchronized (services) {
                changed = services.remove(service);
            }

            if (changed) {
                saveServices();
            }

            // A check is queued even when the service was not in the list.
            scheduleReachabilityCheck();
        }
    }

    private void scheduleReachabilityCheck() {
        checkReachability(false);
    }

    private void checkReachability(boolean force) {
        // Skips the check entirely while the app container does not exist yet.
        if (AppContainer.peekInstance() == null) {
            return;
        }

        executor.execute(new TaskExecutor.CancellableTask("ServiceReachable") {
            private void updateReachable(boolean force) {
                // 5 * 60 * 1000 is 300000 ms; without force, a probe 2 minutes after the last one
                // is skipped and the old flag kept.
                if (force || Math.abs(System.currentTimeMillis() - lastReachabilityCheckTime) > 5 * 60 * 1000) {
                    lastReachabilityCheckTime = System.currentTimeMillis();
                    if (NetworkMonitor.isNetworkConnected()) {
                        reachable = client.isReachable(null, 10000);
                    } else {
                        reachable = false;
                    }
                }
            }

            @Override
            public void run() {
                // On the first run the list is seeded with every repository service, so
                // isReachable and observers have data before probing finishes.
                if (lastCheckTime == 0) {
                    synchronized (services) {
                        services.addAll(repository.getAllServices());
                    }
                }

                lastCheckTime = System.currentTimeMillis();
                long known;
                List<Service> previous;
                synchronized (services) {
                    // The list is replaced when this value or the set of services differs from the
                    // new result.
                    known = ServiceRepository.sumServiceIds(services);
                    previous = new ArrayList<>(services);
                }

                if (force) {
                    // Zeroing the throttle makes the final updateReachable(false) probe as well.
                    lastReachabilityCheckTime = 0;
                }

                // Probes with a 3000 ms timeout for each host group.
                List<Service> reachable = probeReachable(3 * 1000, force);
                long found = ServiceRepository.sumServiceIds(reachable);

                Logger.debug("ServiceReachability", "reachable: " + reachable);

                // For example, previous [A, B] and result [B, A] pass both tests and nothing is
                // published, while a result of only [A] changes the id sum and replaces the list;
                // an empty result clears it.
                if (known != found || !(previous.containsAll(reachable) && reachable.containsAll(previous))) {
                    synchronized (services) {
                        services.clear();
                        services.addAll(reachable);
                    }

                    saveServices();

                    Logger.debug("ServiceReachability", "reachable notifyChanged");

                    // A changed list forces a fresh general probe, ignoring the five-minute
                    // throttle.
                    updateReachable(true);
                }

                for (Service service : reachable) {
                    // Offline services with no account id get one from BaseUrlLoader and are
                    // saved; any failure is swallowed so the remaining services are still handled.
                    if (service.isOffline() && TextUtils.isEmpty(service.getAccountId())) {
                        try {
                            service.setAccountId(BaseUrlLoader.fetchBaseUrl(service));
                            ServiceDao.updateService(service);
                        } catch (Throwable e) {
                        }
                    }
                }

                // Refreshes the general flag only once the throttle window has passed.
                updateReachable(false);
            }
        });
    }

    private void addToGroup(Map<String, List<Service>> groups, String hostname, Service service) {
        // Inactive services are never grouped, so they never count as reachable.
        if (service.isActive()) {
            if (!groups.containsKey(hostname)) {
                groups.put(hostname, new LinkedList<>());
            }

            groups.get(hostname).add(service);
        }
    }

    private void collectReachable(int timeout, List<Service> reachable, Map<String, List<Service>> groups, boolean force) {
        for (List<Service> list : groups.values()) {
            // Only the first service in each host group is probed, and its outcome applies to the
            // whole group.
            Service service = list.get(0);

            if (force) {
                if (client.isReachable(service, timeout)) {
                    reachable.addAll(list);
                }
            } else if (Math.abs(service.getLastUpdated() - System.currentTimeMillis()) > TimeUnit.MINUTES.toMillis(5)) {
                if (client.isReachable(service, timeout)) {
                    reachable.addAll(list);
                }
            } else {
                reachable.addAll(list);
            }
        }
    }

    private List<Service> probeReachable(int timeout, boolean force) {
        // This local list shadows the field and holds every repository service, not only the
        // reachable ones.
        List<Service> services = repository.getAllServices();
        List<Service> reachable = new ArrayList<>();
        Map<String, List<Service>> offlineServices = new HashMap<>();
        Map<String, List<Service>> optOutServices = new HashMap<>();
        Map<String, List<Service>> onlineServices = new HashMap<>();

        // Without a network connection the result is empty, which clears the reachable list in the
        // caller.
        if (NetworkMonitor.isNetworkConnected()) {
            for (Service service : services) {
                String hostname = HttpRequestHelper.getUrl(service);
                if (service.isOffline()) {
                    if (service.isOptedOut()) {
                        addToGroup(optOutServices, hostname, service);
                    } else {
                        addToGroup(offlineServices, hostname, service);
                    }
                } else {
                    addToGroup(onlineServices, hostname, service);
                }
            }

            // Groups are tried in priority order: offline services that are not opted out first,
            // then online ones only if nothing was found, then opted-out ones only if there is
            // still nothing.
            collectReachable(timeout, reachable, offlineServices, force);
            if (reachable.isEmpty()) {
                collectReachable(timeout, reachable, onlineServices, force);
            }
            if (reachable.isEmpty()) {
                collectReachable(timeout, reachable, optOutServices, force);
            }
        }

        return reachable;
    }

    private void onNetworkChanged(Boolean connected) {
        // The connected value is ignored; a change queues a check only once a list has been
        // published.
        if (servicesSubject.hasValue()) {
            scheduleReachabilityCheck();
        }
    }

    private void onServiceAdded(ServicePair servicePair) {
        addService(servicePair.getFirst());
    }

    public Disposable observeServices(ServicesConsumer consumer) {
        // The lock keeps the staleness check and the subscription together for concurrent callers;
        // a new subscriber gets the latest published list replayed, and the caller owns the
        // returned Disposable.
        synchronized (servicesSubject) {
            if (!servicesSubject.hasValue()) {
                refreshIfStale();
            }
            return servicesSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
        }
    }

    public boolean isOnline() {
        if (!NetworkMonitor.isNetworkConnected()) {
            return false;
        }

        // Any reachable service that is not offline means the app is online.
        for (Service service : getServices()) {
            if (!service.isOffline()) {
                return true;
            }
        }

        if (!repository.getAllServices().isEmpty()) {
            // Otherwise the answer is whether the default service is in the reachable list.
            return isReachable(repository.getDefaultService());
        }

        return reachable;
    }

    /**
     * Modifies the given list in place and returns it.
     */
    public List<Service> sortWithCurrentFirst(List<Service> list, Service currentService) {
        final List<Service> services = getServices();
        if (currentService != null && !list.contains(currentService)) {
            list.add(currentService);
        }

        // Collections.sort is stable; this comparator places services absent from the reachable
        // list ahead of those in it and keeps the original order within each group, so [A
        // reachable, B not] becomes [B, A].
        Collections.sort(list, new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                boolean lOnline = services.contains(lhs);
                boolean rOnline = services.contains(rhs);

                if (lOnline == rOnline) {
                    return 0;
                } else {
                    return lOnline ? 1 : -1;
                }
            }
        });

        // The current service moves to the front only when it is reachable; otherwise it stays
        // where the sort put it, having been appended first if it was missing.
        if (currentService != null && services.contains(currentService)) {
            list.remove(currentService);
            list.add(0, currentService);
        }

        return list;
    }

    public void addService(Service service) {
        if (service != null) {
            boolean changed = false;

            synchronized (services) {
                if (!services.contains(service)) {
                    changed = true;
                    services.add(service);
                }
            }

            if (changed) {
                saveServices();
            }
        }

        // This runs even for a null service, so every call queues a check.
        scheduleReachabilityCheck();
    }

    public void refreshIfStale() {
        // With lastCheckTime still 0, the difference always exceeds 300000 ms and a check is
        // scheduled.
        if (Math.abs(System.currentTimeMillis() - lastCheckTime) > TimeUnit.MINUTES.toMillis(5)) {
            scheduleReachabilityCheck();
        }
    }

    public void forceRefresh() {
        lastReachabilityCheckTime = 0;
        checkReachability(true);
    }

    public List<Service> getServices() {
        return getServicesFiltered(false, false);
    }

    public List<Service> getFilteredServices(boolean preferOffline) {
        return getServicesFiltered(preferOffline, false);
    }

    public List<Service> getServicesFiltered(boolean preferOffline, boolean checkIfEmpty) {
        List<Service> services;
        synchronized (this.services) {
            services = new ArrayList<Service>(this.services);
        }
        List<Service> allServices = repository.getAllServices();

        boolean hasOffline = false;
        boolean removed = false;
        // The index advances only when nothing was removed, because a removal shifts the next
        // element into slot i.
        for (int i = 0; i < services.size(); ) {
            Service service = services.get(i);

            // Services no longer in the repository are dropped only from the returned copy; the
            // field keeps them until the next check.
            if (!allServices.contains(service)) {
                services.remove(i);
                removed = true;
                continue;
            }

            hasOffline |= service.isOffline();
            ++i;
        }

        //check reachability if nothing is known yet, or refresh when unknown services were dropped
        if (checkIfEmpty && this.services.isEmpty()) {
            scheduleReachabilityCheck();
        } else if (removed) {
            refreshIfStale();
        }

        // When at least one offline service remains, only services with isOffline() true are kept.
        if (preferOffline && hasOffline && !services.isEmpty()) {
            for (int i = 0; i < services.size(); ) {
                if (!services.get(i).isOffline()) {
                    services.remove(i);
                    continue;
                }
                ++i;
            }
        }

        return services;
    }

    public Service selectService(Service selected) {
        if (selected != null) {
            return selected;
        }

        // Candidates are the reachable services still in the repository, narrowed to offline ones
        // when any remain.
        List<Service> connectedServices = getFilteredServices(true);

        //when an offline service is reachable, pick it first
        if (hasReachableOfflineService()) {
            for (Service connectedService : connectedServices) {
                if (connectedService.isOffline()) {
                    return connectedService;
                }
            }
        }

        Service defaultService = repository.getDefaultService();
        Service latestService = repository.getNewestService();

        // Among reachable candidates the default service wins, then the newest, then the first in
        // list order.
        if (!connectedServices.isEmpty()) {
            if (connectedServices.contains(defaultService)) {
                return defaultService;
            }

            if (connectedServices.contains(latestService)) {
                return latestService;
            }

            return connectedServices.get(0);
        }

        // When nothing is reachable, the default is returned even though it is unreachable, then
        // the newest, which may be null.
        if (defaultService != null) {
            return defaultService;
        }

        return latestService;
    }

    public boolean hasReachableOfflineService() {
        // Only offline services in the repository are checked against the reachable list.
        for (Service service : repository.getAllServices()) {
            if (service.isOffline()) {
                if (isReachable(service)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean needsServiceSelection() {
        // True only when the device is connected, some service is reachable, no offline service is
        // reachable and an active default service exists.
        return NetworkMonitor.isNetworkConnected()
                && !getServices().isEmpty()
                && !hasReachableOfflineService()
                && repository.getDefaultService() != null
                && repository.getDefaultService().isActive();
    }

    public boolean isReachable(Service location) {
        synchronized (services) {
            // An empty list, such as before the first check seeds it, always gives false.
            return !services.isEmpty() && services.contains(location);
        }
    }
}
