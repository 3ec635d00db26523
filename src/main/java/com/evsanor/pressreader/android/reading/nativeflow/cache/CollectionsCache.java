/*
 * Keeps a collections list as a JSON array in a private app file. Collection edits go to
 * CollectionApi when the network is up; offline, they become queued offline actions plus a local
 * rewrite of that file. Reads prefer the network, and each successful fetch is written back
 * through saveCollections, so the file mirrors the last fetch; offline reads fall back to the
 * file. Per-email temporary caches live in separate files whose age is checked against a
 * time-to-live by isCacheFresh, which deletes expired files. The constructor's bus subscription
 * refetches and rewrites the main cache whenever a ServicePair arrives whose first service is
 * trial eligible.
 */
package com.evsanor.pressreader.android.reading.nativeflow.cache;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.sync.SyncManager;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.AddArticleToCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.CreateCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.DeleteCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.EditCollectionAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.action.OfflineAction;
import com.evsanor.pressreader.android.reading.nativeflow.offline.OfflineActionDbAdapter;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;
import com.evsanor.pressreader.android.json.JsonHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class CollectionsCache {
    private static final String COLLECTIONS_CACHE_FILENAME = "collections_cache";
    /**
     * Formatted with the email, so each email gets its own temporary cache file; the email goes
     * into the file name as-is.
     */
    private static final String COLLECTIONS_CACHE_TEMP_FILENAME_FORMAT = "collections_temporary_cache_%s";

    /**
     * Each matching ServicePair event is handled on the io scheduler, so the cache refetch and
     * file write run off the posting thread.
     */
    public CollectionsCache() {
        RxBus.getInstance().ofType(ServicePair.class)
                .filter(pair -> pair.getFirst().isTrialEligible())
                .observeOn(Schedulers.io())
                .subscribe(this::onUserDataChanged);
    }

    /**
     * Fetches collections for the pair's first service and overwrites the main cache file when the
     * fetch succeeds.
     */
    private void onUserDataChanged(ServicePair servicePair) {
        CollectionApi.getCollections(servicePair.getFirst())
                .doOnSuccess(this::saveCollections)
                .subscribe();
    }

    /**
     * Looks for an already queued row for the same action. If one exists, it is updated by its
     * action_id; otherwise a new one is enqueued, so a matching pending action is updated instead
     * of a second one being queued. The cursor lookup runs at once on the caller's thread, and
     * only the enqueue or update waits for subscription. The Single emits SyncManager's return
     * value, which callers use as the action id.
     */
    private Single<Long> executePendingAction(Service service, OfflineAction action) {
        Long actionId = null;

        Cursor cursor = OfflineActionDbAdapter.queryAction(service, action);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A missing action_id column gives index -1, leaving actionId null, so a new
                // action is enqueued.
                int index = cursor.getColumnIndex("action_id");
                if (index >= 0) {
                    actionId = cursor.getLong(index);
                }
            }
            cursor.close();
        }

        // Copied into an effectively final local so the lambda can capture it.
        final Long finalActionId = actionId;
        return Single.fromCallable(() ->
                finalActionId == null
                        ? SyncManager.enqueueAction(service, action)
                        : SyncManager.updateAction(service, action, finalActionId.longValue()));
    }

    /**
     * Opening and parsing wait until subscription, so a missing file or malformed JSON arrives as
     * an error of the Single rather than a thrown exception.
     */
    private Single<JsonElement> readCachedJson(String filename) {
        return Single.fromCallable(() -> {
            String json = StreamUtils.readStream(AppContainer.peekInstance()
                    .getAppContext()
                    .openFileInput(filename)).toString();
            return new JsonParser().parse(json);
        });
    }

    /**
     * MODE_PRIVATE replaces any earlier contents, and the text is encoded with the platform
     * default charset. Any failure, including a plain IOException, is rethrown unchecked through
     * sneakyThrow, although only FileNotFoundException is declared.
     */
    private void writeCachedJson(JsonElement json, String filename) throws FileNotFoundException {
        try (FileOutputStream out = AppContainer.peekInstance()
                    .getAppContext()
                    .openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes());
            out.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Used as the doOnSuccess hook, so every successful network read overwrites the main cache
     * file.
     */
    private void saveCollections(JsonElement json) throws FileNotFoundException {
        writeCachedJson(json, COLLECTIONS_CACHE_FILENAME);
    }

    /**
     * Online, it always fetches and caches. Offline, it serves the cached file if one exists (no
     * expiry applies); otherwise it emits an empty JSON array built from an empty list.
     */
    public Single<JsonElement> getCollections(Service service) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.getCollections(service)
                    .doOnSuccess(this::saveCollections);
        } else if (hasCachedCollections()) {
            return readCachedJson(COLLECTIONS_CACHE_FILENAME);
        }

        return Single.just(new JsonHelper.JsonArrayBuilder(new ArrayList<>()).getArray());
    }

    /**
     * A ttl of 0 skips the expiry check, so this is true exactly when the main cache file exists.
     */
    public static boolean hasCachedCollections() {
        return isCacheFresh(COLLECTIONS_CACHE_FILENAME, 0);
    }

    /**
     * A ttl of 0 turns off both reading and writing the temporary file, so every call goes to the
     * network. With ttl 60000 and a file written 30 s ago, the file is returned. At 60 s or later,
     * isCacheFresh deletes the file and the API is called, and its result writes a new file.
     */
    public Single<JsonElement> getTemporaryCollections(Service service, String email, long ttl, boolean skipIssueFiles) {
        String filename = String.format(COLLECTIONS_CACHE_TEMP_FILENAME_FORMAT, email);
        boolean ttlActive = ttl != 0;
        if (ttlActive && isCacheFresh(filename, ttl)) {
            return readCachedJson(filename);
        }
        return CollectionApi.getUserCollections(service, email, skipIssueFiles)
                .doOnSuccess(json -> cacheIfRequested(ttlActive, filename, json));
    }

    /**
     * Unlike getCollections, the offline path reads the main cache file without checking that it
     * exists, so a missing file surfaces as an error. Online, it fetches the given email's
     * collections and overwrites the main cache with them.
     */
    public Single<JsonElement> loadCollections(Service service, String email) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.getUserCollections(service, email, false)
                    .doOnSuccess(this::saveCollections);
        } else {
            return readCachedJson(COLLECTIONS_CACHE_FILENAME);
        }

    }

    /**
     * Removes the article's root id from its collections on the server; this method has no offline
     * branch.
     */
    public Completable refreshCollections(Service service, Article article) {
        return CollectionApi.removeArticleFromCollections(service, article.getRootArticleId());
    }

    /**
     * Offline, the whole selection is queued as one action keyed by the article's root id, and the
     * emitted action id is discarded.
     */
    public Completable applyCollectionSelection(Service service, Article article, Set<Collection> selection) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.setArticleCollections(service, article.getRootArticleId(), Collection.collectIds(selection));
        } else {
            return executePendingAction(service, new AddArticleToCollectionAction(article.getRootArticleId(), selection)).ignoreElement();
        }
    }

    /**
     * Creates a collection. Online, it emits the API response. Offline, it queues a create action
     * and hands the returned action id to Collection.createOffline; the result is appended to the
     * cache file and the whole updated array is emitted.
     */
    public Single<JsonElement> getCollectionsForSection(Service service, String name, boolean isPublic) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.createCollection(service, name, isPublic);
        } else {
            return executePendingAction(service, new CreateCollectionAction(name, isPublic))
                    .map(actionId -> Collection.createOffline(actionId, name, isPublic))
                    .map(this::appendCollection);
        }
    }

    /**
     * Offline, the action bookkeeping and cache edit inside removeLocalCollection run only when
     * the Single is subscribed.
     */
    public Single<JsonElement> deleteCollection(Service service, Collection collection) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.deleteCollection(service, collection.getId());
        } else {
            return Single.fromCallable(() -> removeLocalCollection(collection));
        }
    }

    /**
     * Offline, a collection whose offline id is not -1 is passed with the edit and that id to
     * SyncManager.deleteAction; any other collection has the edit queued or merged through
     * executePendingAction. Either way, the cache file is then rewritten and the full array is
     * emitted.
     */
    public Single<JsonElement> updateCollectionInfo(Service service, Collection collection, String name, boolean isPublic) {
        if (NetworkMonitor.isNetworkConnected()) {
            return CollectionApi.updateCollection(service, collection.getId(), name, isPublic);
        }
        EditCollectionAction action = new EditCollectionAction(collection.getId(), name, isPublic);
        Completable pendingUpdate = collection.getOfflineId().longValue() != -1L
                ? Completable.fromAction(() -> SyncManager.deleteAction(AppContainer.peekInstance().getAccount().getCurrentService(), action, collection.getOfflineId()))
                : executePendingAction(service, action).ignoreElement();
        return pendingUpdate.andThen(Single.fromCallable(() -> updateCachedCollectionInfo(collection, name, isPublic)));
    }

    /**
     * Overwrites name and isPublic on the matching cached object; if nothing matches, the file is
     * untouched and the unchanged array is returned.
     */
    private JsonElement updateCachedCollectionInfo(Collection collection, String name, boolean isPublic) throws Exception {
        return modifyCachedCollection(collection, (array, element) -> {
            JsonObject jsonCollection = element.getAsJsonObject();
            jsonCollection.addProperty("name", name);
            jsonCollection.addProperty("isPublic", isPublic);
        });
    }

    /**
     * A collection with an offline id other than -1 has its queued row deleted by that id; any
     * other collection gets a delete action queued for its server id. Both paths then drop the
     * entry from the cache file.
     */
    private JsonElement removeLocalCollection(Collection collection) throws Exception {
        if (collection.getOfflineId().longValue() != -1L) {
            OfflineActionDbAdapter.deleteActionById(AppContainer.peekInstance().getAccount().getCurrentService(), collection.getOfflineId());
        } else {
            SyncManager.enqueueAction(AppContainer.peekInstance().getAccount().getCurrentService(), new DeleteCollectionAction(collection.getId()));
        }
        return modifyCachedCollection(collection, (array, element) -> array.remove(element));
    }

    public Single<JsonElement> searchCollections(Service service, String title) {
        return CollectionApi.getArticleCollections(service, title);
    }

    /**
     * Runs synchronously and throws if the cache file is missing or is not an array. An empty id
     * means matching by offline_id; otherwise it matches by id. Only the first match goes to
     * updater, and the file is saved only when a match was found. The updater may remove the
     * element, because the loop has already exited.
     */
    private JsonArray modifyCachedCollection(Collection collection, BiConsumer<JsonArray, JsonElement> updater) throws Exception {
        String json = StreamUtils.readStream(
                AppContainer.peekInstance().getAppContext().openFileInput(COLLECTIONS_CACHE_FILENAME)).toString();
        final JsonArray removeFrom = new JsonParser().parse(json).getAsJsonArray();

        JsonElement toRemove = null;
        boolean offlineCollection = TextUtils.isEmpty(collection.getId());
        for (int i = 0; i < removeFrom.size(); i++) {
            JsonElement element = removeFrom.get(i);
            if (offlineCollection
                    ? collection.getOfflineId().longValue() == JsonHelper.getLong(element.getAsJsonObject(), "offline_id")
                    : collection.getId().equals(JsonHelper.getString(element.getAsJsonObject(), "id"))) {
                toRemove = element;
                break;
            }
        }
        if (toRemove != null) {
            updater.accept(removeFrom, toRemove);
            saveCollections(removeFrom);
        }
        return removeFrom;
    }

    /**
     * True when the file exists and either ttl is 0 or the file is younger than ttl milliseconds.
     * An expired file is deleted as a side effect.
     */
    public static boolean isCacheFresh(String filename, long ttl) {
        File cacheFile = AppContainer.peekInstance().getAppContext().getFileStreamPath(filename);
        if (cacheFile.exists()) {
            if (ttl != 0 && cacheFile.lastModified() + ttl <= new Date().getTime()) {
                cacheFile.delete();
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects the cache file to exist and hold an array; the new collection goes at the end, and
     * the whole array is saved and returned.
     */
    private JsonElement appendCollection(Collection col) throws IOException {
        String json = StreamUtils.readStream(
                AppContainer.peekInstance().getAppContext().openFileInput(COLLECTIONS_CACHE_FILENAME)).toString();
        JsonElement appendTo = new JsonParser().parse(json);
        JsonArray collections = appendTo.getAsJsonArray();
        collections.add(col.toJson());
        saveCollections(appendTo);

        return appendTo;
    }

    /**
     * The flag tells whether a ttl was set; it is not a duration.
     */
    private void cacheIfRequested(boolean ttl, String filename, JsonElement json) throws FileNotFoundException {
        if (ttl) {
            writeCachedJson(json, filename);
        }
    }
}
