/*
 * Base for collection pickers. Subclasses set the service, the selected ids and, optionally, a
 * prefetched JSON array. This class turns that JSON into a filtered, sorted list of Collection
 * objects and then into a BookmarkCollectionsAdapter through the subclass's createView. The JSON
 * comes from cachedCollections when it is set, otherwise from CollectionsCache.getCollections. A
 * successful create or update through updateCollection drops the prefetched JSON, so later loads
 * go through the cache.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.BookmarkCollectionsAdapter;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public abstract class BaseCollectionsLoader {

    protected Service service;
    protected Set<String> selectedIds;
    @Inject
    CollectionsCache cache;
    protected JsonElement cachedCollections;

    /**
     * Orders by ascending type, then public before private, then by name ignoring case; for
     * example, two type-1 collections, a private "A" and a public "Z", sort as Z then A.
     */
    public static class CollectionComparator implements Comparator<Collection> {

        @Override
        public int compare(Collection lhs, Collection rhs) {
            int lhsType = lhs.getType();
            int rhsType = rhs.getType();
            if (lhsType != rhsType) {
                return lhs.getType() < rhs.getType() ? -1 : 1;
            }
            if (lhs.isPublic() != rhs.isPublic()) {
                return lhs.isPublic() ? -1 : 1;
            } else {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        }

    }

    /**
     * Deletes the collection through the cache, online or as a queued offline action, and emits
     * the resulting JSON.
     */
    public Single<JsonElement> loadCollectionDetails(Collection collection) {
        return cache.deleteCollection(service, collection);
    }

    protected Single<JsonElement> getCollectionsJson() {
        return cachedCollections != null ? Single.just(cachedCollections) : cache.getCollections(service);
    }

    protected abstract BookmarkCollectionsAdapter createView(List<Collection> items);

    public abstract boolean hasSelectionMode();

    public Single<List<Collection>> getCollections() {
        return getFilteredCollections(false);
    }

    public Single<List<Collection>> getFilteredCollections(boolean getAll) {
        return getCollectionsJson().map(json -> parseCollections(getAll, json));
    }

    /**
     * Keeps every entry when isMyCollectionsApi is true; otherwise it keeps only type-2 entries,
     * read-later entries, or entries whose id is in selectedIds. Each kept entry is marked
     * selected when its id is in selectedIds. The first, case-sensitive name sort matters only for
     * names equal apart from case: the stable second sort keeps their earlier order.
     */
    private List parseCollections(boolean isMyCollectionsApi, JsonElement jsonElement) {
        JsonArray boolsArray = jsonElement.getAsJsonArray();
        List<Collection> col = new LinkedList<>();
        for (int i = 0; i < boolsArray.size(); i++) {
            Collection collection = new Collection(boolsArray.get(i).getAsJsonObject());
            boolean isCurrent = selectedIds != null && selectedIds.contains(collection.getId());
            if (isMyCollectionsApi || collection.getType() == 2 || isCurrent || collection.isReadLater()) {
                col.add(collection);
                collection.setSelected(isCurrent);
            }
        }
        Collections.sort(col, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
        Collections.sort(col, new CollectionComparator());
        return col;
    }

    public abstract Completable saveSelection(Set<Collection> selection);

    public abstract boolean canSelect(Set<Collection> selection);

    public Single<BookmarkCollectionsAdapter> getCollectionViewModel() {
        return getCollections().flatMap(this::toViewModel);
    }

    private SingleSource<BookmarkCollectionsAdapter> toViewModel(List<Collection> items) {
        return Single.just(createView(items));
    }

    /**
     * Sorts a copy, leaving the emitted list unchanged.
     */
    public Single<List<Collection>> sortCollections(Single<List<Collection>> data) {
        return data.map(val -> {
            List<Collection> newList = new ArrayList<>(val);
            Collections.sort(newList, new CollectionComparator());
            return newList;
        });
    }

    /**
     * The JSON argument is ignored; only the prefetched array is cleared.
     */
    private void clearCachedCollections(JsonElement json) {
        cachedCollections = null;
    }

    /**
     * A null collection means create; otherwise the given collection's name and visibility are
     * updated.
     */
    public Single<JsonElement> updateCollection(Collection collection, String name, boolean isPublic) {
        return (collection == null ? cache.getCollectionsForSection(service, name, isPublic) :
                cache.updateCollectionInfo(service, collection, name, isPublic))
                .doOnSuccess(json -> clearCachedCollections(json));
    }

}
