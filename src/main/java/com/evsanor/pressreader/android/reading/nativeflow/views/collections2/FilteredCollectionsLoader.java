/*
 * Collection picker for a set of sections of an issue; selection mode exists only when sectionIds
 * is non-empty. Saving sends the chosen collection ids, the store, the section ids and the source
 * issue to CollectionApi. After that call completes, it posts one of three page events, chosen by
 * the selection and by whether the source's pages match the original sections, and then always a
 * PageMarker. The adapter's last flag is true when there is no source issue, it has no owner
 * account, or the owner equals the service user name.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.collections2;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetCollections;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetHolder;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageMarker;
import com.evsanor.pressreader.android.reading.nativeflow.markers.PageSetRequest;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.BookmarkCollectionsAdapter;

import io.reactivex.Completable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilteredCollectionsLoader extends BaseCollectionsLoader {
    private Issue sourceFilter;
    private com.evsanor.pressreader.android.core.article.Issue store;
    private Set<Integer> sectionIds;
    private Set<Integer> selectedIds2;

    public FilteredCollectionsLoader(Service service, com.evsanor.pressreader.android.core.article.Issue store, Set<Integer> sectionIds, Issue source, JsonElement cachedCollections, Set<String> selectedIds) {
        AppContainer.peekInstance().getAppComponent().inject(this);
        this.service = service;
        this.store = store;
        // Snapshot of the section ids at construction, compared in postSelectionEvents; sectionIds
        // keeps the caller's own set.
        selectedIds2 = new HashSet<>(sectionIds);
        this.sectionIds = sectionIds;
        this.sourceFilter = source;
        this.cachedCollections = cachedCollections;
        this.selectedIds = selectedIds;
    }

    @Override
    public boolean hasSelectionMode() {
        return !sectionIds.isEmpty();
    }

    @Override
    protected BookmarkCollectionsAdapter createView(List<Collection> items) {
        return new BookmarkCollectionsAdapter(items, store, sectionIds, sourceFilter,
                sourceFilter == null || sourceFilter.getOwnerAccountNumber() == null || sourceFilter.getOwnerAccountNumber().equals(service.getUserName()));
    }

    /**
     * Uses sourceFilter directly; true only when its pages equal sectionIds and it matches the
     * selection.
     */
    @Override
    public boolean canSelect(Set<Collection> selection) {
        return sourceFilter.hasSamePages(sectionIds) && sourceFilter.matchesCollections(selection);
    }

    @Override
    public Completable saveSelection(Set<Collection> selection) {
        Set<String> selectionIds = Collection.collectIds(selection);
        return CollectionApi.updateArticleCollections(service, store, sectionIds, sourceFilter, selectionIds)
                .andThen(Completable.fromAction(() -> postSelectionEvents(selection, selectionIds)));
    }

    /**
     * An empty or null selection posts PageSetHolder. Otherwise, if the source's pages differ from
     * the constructor snapshot, it posts PageSetRequest; if they match, PageSetCollections with
     * the ids. With no source issue and a non-empty selection, only the PageMarker is posted, and
     * it always comes last.
     */
    private void postSelectionEvents(Set<Collection> selection, Set<String> selectionIds) {
        if (selection == null || selection.isEmpty()) {
            RxBus.getInstance().post(new PageSetHolder(sourceFilter));
        } else if (sourceFilter != null && !sourceFilter.hasSamePages(selectedIds2)) {
            RxBus.getInstance().post(new PageSetRequest(sourceFilter));
        } else if (sourceFilter != null) {
            RxBus.getInstance().post(new PageSetCollections(sourceFilter, selectionIds));
        }
        RxBus.getInstance().post(new PageMarker());
    }
}
