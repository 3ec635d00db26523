/*
 * Resolves analytics profiles into EventTracker instances, fetching profile lists and single
 * profiles from AnalyticProfileApi only when no usable cached copy exists. Single profiles are
 * cached either in memory or in a persistent LRU that writes JSON to a shared preferences file,
 * and a cached profile is usable when its version is at least the one requested. Failed list
 * requests yield an empty list, and failed profile requests fall back to a stale cached profile
 * when there is one. Neither fallback is stored, so later calls retry.
 */
package com.evsanor.pressreader.android.core.analytics.tracker;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.AnalyticProfileApi;
import com.evsanor.pressreader.android.di.AppContainer;

import androidx.collection.LruCache;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class TrackerConfigCache {

    public TrackerConfigCache(Context context) {
        Type arrayType = new TypeToken<ArrayList<TrackerConfig>>(){}.getType();
        persistentConfigLists = new PersistentCache<>(context, arrayType);
        persistentConfigs = new PersistentCache<>(context, TrackerConfig.class);
    }

    /**
     * Profiles for trackers built from article attachments; these are lost when the process ends.
     */
    private final Cache<String, TrackerConfig> memoryConfigs = new MemoryCache<>();
    /**
     * fetchTracker returns a tracker from here when its version is high enough; otherwise it
     * builds a new EventTracker from the fetched profile.
     */
    private final Cache<String, EventTracker> memoryTrackers = new MemoryCache<>();

    private final Cache<String, TrackerConfig> persistentConfigs;
    /**
     * Holds whole profile lists keyed by "_default" or by newspaper id and date string, in the
     * same preferences file as persistentConfigs.
     */
    private final Cache<String, List<TrackerConfig>> persistentConfigLists;

    /**
     * Example: a cached profile at version 3 answers a request for version 2 or 3 at once. A
     * request for version 5 goes to the network, stores the reply in cache, and on failure returns
     * the version 3 copy. With nothing cached, a failure reaches the subscriber as an error.
     */
    private Single<TrackerConfig> fetchConfig(String id, long version, Cache<String, TrackerConfig> cache) {
        TrackerConfig config = cache.get(id);
        if (config != null && config.version >= version) {
            return Single.just(config);
        }

        Single<TrackerConfig> request = AnalyticProfileApi
                .getAnalyticProfile(
                        AppContainer.peekInstance().getAccount().getCurrentService(),
                        id
                )
                .doOnSuccess(conf -> {
                    cache.put(id, conf);
                });

        if (config != null) {
            request = request.onErrorReturnItem(config);
        }

        return request;
    }

    /**
     * The tracker check comes first, so a usable tracker skips the profile lookup; a newly built
     * tracker uses whatever fetchConfig returns, which may be an older fallback version.
     */
    private Single<EventTracker> fetchTracker(String id, long version, Cache<String, TrackerConfig> configCache) {
        EventTracker tracker = memoryTrackers.get(id);
        if (tracker != null && tracker.getVersion() >= version) {
            return Single.just(tracker);
        }

        return fetchConfig(id, version, configCache)
                .map(EventTracker::new);
    }

    private ObservableSource<EventTracker> createMemoryTracker(TrackerConfig tracker) {
        return fetchTracker(tracker.id, tracker.version, memoryConfigs)
                .toObservable();
    }

    private ObservableSource<EventTracker> createPersistentTracker(TrackerConfig tracker) {
        return fetchTracker(tracker.id, tracker.version, persistentConfigs)
                .toObservable();
    }

    private void cacheIssueList(String key, List<TrackerConfig> configs) {
        persistentConfigLists.put(key, configs);
    }

    private void cacheDefaultList(String key, List<TrackerConfig> configs) {
        persistentConfigLists.put(key, configs);
    }

    /**
     * Uses the memory profile cache, so attachment profiles are fetched again after a restart.
     * flatMap merges the inner sources, so trackers may arrive out of list order, and one failing
     * profile ends the stream with an error.
     */
    public Observable<EventTracker> createTrackers(List<TrackerConfig> configs) {
        return Observable.fromIterable(configs)
                .flatMap(config -> {
                    return createMemoryTracker(config);
                });
    }

    /**
     * Fetches the issue's list, flattens it and builds each tracker through the persistent profile
     * cache.
     */
    public Observable<EventTracker> getTrackers(Issue issue) {
        return getConfigsForIssue(issue)
                .toObservable()
                .flatMap(Observable::fromIterable)
                .flatMap(config -> {
                    return createPersistentTracker(config);
                });
    }

    public Single<List<TrackerConfig>> getDefaultConfigs() {
        // Once a default list is cached under this key, every later call returns it and it is not
        // fetched again here.
        List<TrackerConfig> cached = persistentConfigLists.get("_default");
        if (cached == null) {
            Single<List<TrackerConfig>> request = AnalyticProfileApi
                    .getAnalyticProfileConfiguration(AppContainer.peekInstance().getAccount().getCurrentService())
                    .doOnSuccess(conf -> {
                        cacheDefaultList("_default", conf);
                    });

            if (cached != null) {
                request = request.onErrorReturnItem(cached);
            } else {
                // The empty fallback is emitted after doOnSuccess, so it is not cached and the
                // next call asks the network again.
                request = request.onErrorReturnItem(new ArrayList<>());
            }

            return request;
        } else {
            return Single.just(cached);
        }
    }

    public Single<List<TrackerConfig>> getConfigsForIssue(Issue issue) {
        // One list per issue: the newspaper id and date string joined with a slash, so id 1234
        // gives a key starting "1234/".
        String cacheKey = issue.getNewspaperId() + "/" + issue.getDateString();
        List<TrackerConfig> cached = persistentConfigLists.get(cacheKey);
        if (cached == null) {
            Single<List<TrackerConfig>> request = AnalyticProfileApi
                    .getIssueAnalyticProfiles(
                            AppContainer.peekInstance().getAccount().getCurrentService(),
                            issue.getNewspaperId(),
                            issue.getDate()
                    )
                    .doOnSuccess(conf -> {
                        cacheIssueList(cacheKey, conf);
                    });

            if (cached != null) {
                request = request.onErrorReturnItem(cached);
            } else {
                request = request.onErrorReturnItem(new ArrayList<>());
            }

            return request;
        } else {
            return Single.just(cached);
        }
    }

    private interface Cache<K, V> {
        V get(K key);
        void put(K key, V value);
    }

    private static class MemoryCache<K, V> implements Cache<K, V> {
        /**
         * LruCache counts entries by default, so this holds at most 50 items.
         */
        LruCache<K, V> lru = new LruCache<>(50);

        @Override
        public V get(K key) {
            return lru.get(key);
        }

        @Override
        public void put(K key, V value) {
            lru.put(key, value);
        }
    }

    // In-memory cache backed by JSON entries in the "AnalyticProfiles" shared preferences
    private static class PersistentCache<K extends String,V> implements Cache<K, V> {
        private final LruCache<K, V> memory = new LruCache<>(50);
        private final Type type;
        private final Context context;

        PersistentCache(Context context, Type type) {
            this.context = context;
            this.type = type;
        }

        /**
         * Returns null for a missing or empty entry, and for JSON that Gson cannot parse after
         * logging the error.
         */
        private V load(K key) {
            String json = context
                    .getSharedPreferences("AnalyticProfiles", Context.MODE_PRIVATE)
                    .getString(key, null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    return new Gson().fromJson(json, type);
                } catch (Exception e) {
                    Logger.error("Analytic", e);
                }
            }
            return null;
        }

        private void save(K key, V value) {
            String json = new Gson().toJson(value);
            context
                    .getSharedPreferences("AnalyticProfiles", Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, json)
                    .apply();
        }

        @Override
        public V get(K key) {
            // A value read from preferences is copied into the memory LRU so later reads skip
            // parsing; null results are not remembered and are looked up again each time.
            V result = memory.get(key);

            if (result == null) {
                result = load(key);
                if (result != null) {
                    memory.put(key, result);
                }
            }

            return result;
        }

        @Override
        public void put(K key, V value) {
            // Memory is updated at once; the preferences write uses apply, so the disk copy may
            // lag briefly.
            memory.put(key, value);
            save(key, value);
        }
    }
}
