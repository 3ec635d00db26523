/*
 * Collection picker for one article, built from the prefetched JSON and selected ids passed in.
 * Selection is allowed when the article matches the chosen set, and a selection is saved through
 * CollectionsCache. An empty selection removes the article from all collections and clears its ids
 * locally. A non-empty one assigns the collections, records an "added" content view, then
 * refetches the article's collections and stores them on the article. Each path posts a
 * CatalogHolder for the article once its ids are updated.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.events.CatalogHolder;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.BookmarkCollectionsAdapter;

import io.reactivex.Completable;

import java.util.List;
import java.util.Set;

public class CollectionsLoader extends BaseCollectionsLoader {
    private Article article;

    public CollectionsLoader(Service service, Article article, JsonElement collections, Set<String> selectedIds) {
        // Injection has to run first, because the cache field is only set by the component.
        AppContainer.peekInstance().getAppComponent().inject(this);
        this.service = service;
        this.article = article;
        cachedCollections = collections;
        this.selectedIds = selectedIds;
    }

    @Override
    protected BookmarkCollectionsAdapter createView(List<Collection> items) {
        return new BookmarkCollectionsAdapter(items, null, null, null, false);
    }

    @Override
    public boolean hasSelectionMode() {
        return true;
    }

    @Override
    public boolean canSelect(Set<Collection> selection) {
        return article.matchesCollections(selection);
    }

    @Override
    public Completable saveSelection(Set<Collection> selection) {
        // An empty selection removes the article from its collections instead of applying an empty
        // set.
        if (selection.isEmpty()) {
            return cache.refreshCollections(service, article).doOnComplete(this::clearCollections);
        }

        return cache.applyCollectionSelection(service, article, selection).doOnComplete(this::onCollectionAdded);
    }

    /**
     * Expects an object holding a "collections" array; the article's collection ids are replaced
     * from it.
     */
    private void onCollectionsFetched(JsonElement json) {
        article.setIdsFromJson(json.getAsJsonObject().getAsJsonArray("collections"));
        RxBus.getInstance().post(new CatalogHolder(article));
    }

    private void onCollectionAdded() {
        AppContainer.peekInstance().getPermissionsAdapter().trackContentView(article, "added");
        loadCollections();
    }

    private void clearCollections() {
        article.setIdsFromJson(new JsonArray());
        RxBus.getInstance().post(new CatalogHolder(article));
    }

    /**
     * The search runs on its own subscription, so its result is applied after, and apart from, the
     * Completable returned by saveSelection.
     */
    private void loadCollections() {
        cache.searchCollections(service, article.getRootArticleId())
                .doOnSuccess(this::onCollectionsFetched)
                .subscribe();
    }
}
