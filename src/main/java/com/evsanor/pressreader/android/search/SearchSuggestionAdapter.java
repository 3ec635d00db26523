/*
 * Supplies the rows of the search box's suggestion popup. The filter's suggestFor merges several
 * partial loads (sources, hot spots, history and recommendations online, or only local history and
 * suggestions offline). Each load writes its section into the shared searchResults object and
 * emits that object. bindSource then rebuilds the flat item list in category order as header and
 * row items and notifies the list. Row items bind their own views and route clicks back through
 * searchView or openPublication, and a bus subscription patches opinion rows when follow events
 * arrive.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.bluelinelabs.conductor.Router;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Optional;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.hotzone.model.HotSpotInfo;
import com.evsanor.pressreader.android.core.net.CatalogApi;
import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.core.net.SearchApi;
import com.evsanor.pressreader.android.core.social.UserSummary;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionFollowController;

import com.evsanor.pressreader.android.reading.nativeflow.model.OpinionsInfo;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchSuggestionAdapter extends SearchAdapter {
    /**
     * The holder's value starts as an empty SearchResultsData, so the with* methods and the zips
     * can write fields without a null check.
     */
    public static class SearchResult extends ValueHolder<SearchResultsData> {
        public SearchResult() {
            value = new SearchResultsData();
        }
    }

    /**
     * Each list stays null until its loader writes it. bindSource skips null sections, and the add
     * methods skip empty ones.
     */
    public static class SearchResultsData {
        public List<Publication> sources;
        public OpinionsInfo opinions;
        public List<UserSummary> channels;
        public List<HotSpotInfo> hotSpots;
        public List<SearchApi.Suggestion> recommendations;
        public List<HistoryEntry> history;
    }

    /**
     * Section header row; the callers here pass null data and the resolved section title as text.
     */
    private class HeaderItem extends SearchItem {

        public String text;

        public HeaderItem(Object data, ItemType itemType, String text) {
            super(data, itemType);
            this.text = text;
        }

        @Override
        public View bindView(View view) {
            SearchHeaderListItem itemView = (SearchHeaderListItem) view;

            if (itemView == null)
                itemView = new SearchHeaderListItem(getContext(), null);

            itemView.titleView.setText(text);
            return itemView;
        }
    }

    /**
     * Base class of every row. A row's view type is its ItemType ordinal, and bindView receives
     * the recycled view for that type, or null.
     */
    abstract class SearchItem {
        public Object data;
        public ItemType type;

        public SearchItem(Object data, ItemType type) {
            this.data = data;
            this.type = type;
        }

        /**
         * For example, Sources gives 1 and ClearSearch gives 16, both below the 17 reported by
         * getViewTypeCount.
         */
        public int getViewType() {
            return type.ordinal();
        }

        public abstract View bindView(View view);
    }

    /**
     * These ordinals double as list view types, so reordering or inserting constants changes the
     * type numbers that recycled views are matched and cast by.
     */
    enum ItemType {
        SourcesHeader,
        Sources,
        SourcesNMore,
        OpinionsHeader,
        Opinions,
        ChannelsHeader,
        Channels,
        HotSpotsHeader,
        HotSpots,
        HistoryHeader,
        History,
        TrendsHeader,
        Trends,
        RecommendationsHeader,
        Recommendations,
        AdvancedSearch,
        ClearSearch
    }

    /**
     * The declaration order is the order in which bindSource lays out sections, through
     * getCategories.
     */
    public enum SearchCategory {
        Sources,
        Opinions,
        Channels,
        HotSpots,
        History,
        Trends,
        Recommendations
    }

    final SearchView searchView;
    /**
     * Shared with row items: ClearSearchItem clears and refills it, openPublication adds lookups
     * to it, and refresh clears it.
     */
    final CompositeDisposable disposables = new CompositeDisposable();
    private List<SearchItem> items;
    /**
     * Holds the follow-event bus subscription; refresh disposes it.
     */
    private CompositeDisposable subscriptions;

    /**
     * Shared accumulator that the with* methods write directly and that loadHistory and
     * loadRecommendations write when passed it. It is replaced with a fresh result only for an
     * empty query.
     */
    SearchResult searchResults;

    public SearchSuggestionAdapter(SearchView searchView) {
        super();
        this.searchView = searchView;
        items = new ArrayList<>();
        subscriptions = new CompositeDisposable();
        searchResults = new SearchResult();

        // Follow events are observed on the main thread because updateOpinion mutates items and
        // calls notifyDataSetChanged.
        subscriptions.add(
            RxBus.getInstance()
            .ofType(OpinionFollowController.FollowEvent.class)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<OpinionFollowController.FollowEvent>() {
                @Override
                public void accept(OpinionFollowController.FollowEvent followEvent) {
                    updateOpinion(followEvent.opinion);
                }
            })
        );
    }

    /**
     * Returns every SearchCategory in declaration order. bindSource iterates this list, so an
     * override can drop or reorder sections.
     */
    public List<SearchCategory> getCategories() {
        List<SearchCategory> categories = new ArrayList<>();
        for(SearchCategory category : SearchCategory.values()) {
            categories.add(category);
        }
        return categories;
    }

    /**
     * Used as the page size for the server history request and for the server history removal.
     */
    protected int getPageSize() {
        return 4;
    }

    /**
     * Used for searching publications
     * @param query search string
     */
    public Single<List<Publication>> fetchSources(String query, int pageSize) {
        // A failed request becomes an empty list, so one failing section does not end the merged
        // suggestion stream.
        return CatalogApi.searchPublications(query, pageSize)
            .onErrorReturn(new Function<Throwable, List<Publication>>() {
               @Override
               public List<Publication> apply(Throwable throwable) {
                   return new ArrayList<>(0);
               }
            });
    }

    public Single<List<HotSpotInfo>> fetchHotSpots(String query) {
        List<HotSpotInfo> hotSpots = new ArrayList<>();

        return Single.just(hotSpots);
    }

    /**
     * getHistory receives getPageSize() and the caller's pageSize as separate arguments, and a
     * failure yields an empty list like the other fetches.
     */
    public Single<List<HistoryEntry>> fetchHistory(String query, int pageSize) {
        return SearchApi.getHistory(query, getPageSize(), pageSize)
            .onErrorReturn(new Function<Throwable, List<HistoryEntry>>() {
               @Override
               public List<HistoryEntry> apply(Throwable throwable) {
                   return new ArrayList<>(0);
               }
           });
    }

    private Single<List<SearchApi.Suggestion>> fetchSuggestions(String query, int pageSize) {
        return SearchApi.getRecommendations(query, pageSize)
            .onErrorReturn(new Function<Throwable, List<SearchApi.Suggestion>>() {
            @Override
            public List<SearchApi.Suggestion> apply(Throwable throwable) {
                return new ArrayList<>(0);
            }
        });
    }

    /**
     * Zips server history with local history, each asked for 5 entries. Server entries win unless
     * they are null or empty; a failed server call yields an empty list, so the local entries are
     * shown instead.
     */
    private Observable<SearchResult> loadHistory(final SearchResult result, String query) {
        return Single.zip(fetchHistory(query, 5),
                AppContainer.peekInstance().getSearchProvider().historyObservable(query, 5),
                new BiFunction<List<HistoryEntry>, List<HistoryEntry>, SearchResult>() {
                    @Override
                    public SearchResult apply(List<HistoryEntry> apiHistory, List<HistoryEntry> dbHistory) {
                        result.value.history = apiHistory;
                        if (result.value.history == null || result.value.history.isEmpty())
                            result.value.history = dbHistory;

                        return result;
                    }
                }).toObservable();
    }

    /**
     * On the offline path, local history is stored straight into searchResults with no server list
     * to prefer.
     */
    private SearchResult withHistory(List<HistoryEntry> updates) {
        searchResults.value.history = updates;
        return searchResults;
    }

    /**
     * Uses the same preference rule as loadHistory: both sides request 10 suggestions, and the
     * server list wins when it is non-empty.
     */
    private Observable<SearchResult> loadRecommendations(final SearchResult result, String query, int pageSize) {
        return Single.zip(fetchSuggestions(query, 10),
            AppContainer.peekInstance().getSearchProvider().suggestionsObservable(query, 10),
            new BiFunction<List<SearchApi.Suggestion>, List<SearchApi.Suggestion>, SearchResult>() {
                @Override
                public SearchResult apply(List<SearchApi.Suggestion> recommendations, List<SearchApi.Suggestion> dbSuggestions) {
                    result.value.recommendations = recommendations;
                    if (result.value.recommendations == null || result.value.recommendations.isEmpty())
                        result.value.recommendations = dbSuggestions;

                    return result;
                }
        }).toObservable();
    }

    /**
     * Each with* method writes one field of the shared searchResults and returns that same object,
     * so every emission carries all sections loaded so far.
     */
    private SearchResult withRecommendations(List<SearchApi.Suggestion> updates) {
        searchResults.value.recommendations = updates;
        return searchResults;
    }

    private SearchResult withSources(List<Publication> publications) {
        searchResults.value.sources = publications;
        return searchResults;
    }

    private SearchResult withHotSpots(List<HotSpotInfo> hotspots) {
        searchResults.value.hotSpots = hotspots;
        return searchResults;
    }

    /**
     * suggestFor produces result emissions for a query, and bindSource turns a result into list
     * rows.
     */
    private final SearchFilter<SearchResult> filter = new SearchFilter<SearchResult>() {
        @Override
        public Observable<SearchResult> suggestFor(String query) {
            List<Observable<SearchResult>> list = new ArrayList<>();
            // An empty query starts from a fresh result, so sections left over from an earlier
            // query are not shown.
            if (TextUtils.isEmpty(query))
                searchResults = new SearchResult();

            if(NetworkMonitor.isNetworkConnected()) {
                // Online with an empty query, only history is loaded, so the popup holds at most
                // history, the clear row and the advanced search row.
                if (TextUtils.isEmpty(query))
                    return loadHistory(searchResults, query);

                list.add(fetchSources(query, 5).map(SearchSuggestionAdapter.this::withSources).toObservable());
                list.add(fetchHotSpots(query).map(SearchSuggestionAdapter.this::withHotSpots).toObservable());

                // History and recommendations receive the shared searchResults, so their zips
                // write into the same object that the with* mappings update.
                list.add(loadHistory(searchResults, query));
                list.add(loadRecommendations(searchResults, query, 10));
            }
            else {
                // Offline, only local history and local suggestions are loaded, both from the
                // search provider, with no server calls.
                list.add(
                    AppContainer.peekInstance().getSearchProvider().historyObservable(query, 5)
                        .map(SearchSuggestionAdapter.this::withHistory)
                        .toObservable());
                list.add(
                    AppContainer.peekInstance().getSearchProvider().suggestionsObservable(query, 10)
                        .map(SearchSuggestionAdapter.this::withRecommendations)
                        .toObservable());
            }

            // merge emits each section's result as its source completes, in completion order
            // rather than list order, and every emission is the same shared object.
            return Observable.merge(list);
        }

        @Override
        public void bindSource(SearchResult source) {
            // The list is rebuilt from scratch on each bind: all rows are cleared, then sections
            // are appended in getCategories order.
            items.clear();

            if(source != null) {
                // For example, online on a tablet with 2 sources, 3 history entries and the other
                // sections null or empty, items become SourcesHeader, 2 Sources, HistoryHeader, 3
                // History, ClearSearch and AdvancedSearch, which is 9 rows.
                for (SearchCategory category : getCategories()) {
                    if (SearchCategory.Sources.equals(category)) {
                        if (source.value.sources != null) {
                            SearchSuggestionAdapter.this.addSources(source.value.sources);
                        }
                    }
                    else if (SearchCategory.Opinions.equals(category)) {
                        if (source.value.opinions != null) {
                            SearchSuggestionAdapter.this.addOpinions(source.value.opinions);
                        }
                    }
                    else if (SearchCategory.Trends.equals(category)) {
                        if (source.value.opinions != null) {
                            SearchSuggestionAdapter.this.addTrends(source.value.opinions);
                        }
                    }
                    else if (SearchCategory.HotSpots.equals(category)) {
                        if (source.value.hotSpots != null) {
                            SearchSuggestionAdapter.this.addHotSpots(source.value.hotSpots);
                        }
                    }
                    else if (SearchCategory.History.equals(category)) {
                        if (source.value.history != null) {
                            SearchSuggestionAdapter.this.addHistory(source.value.history);
                        }
                    }
                    else if (SearchCategory.Recommendations.equals(category)) {
                        if (source.value.recommendations != null) {
                            SearchSuggestionAdapter.this.addRecommendations(source.value.recommendations);
                        }
                    }
                    else if (SearchCategory.Channels.equals(category)) {
                        if (source.value.channels != null) {
                            SearchSuggestionAdapter.this.addChannels(source.value.channels);
                        }
                    }
                }
            }

            // This is added even when source is null, so the advanced search row can appear with
            // no results, but only online on tablets.
            SearchSuggestionAdapter.this.addAdvancedSearch();

            // The list is notified only when an activity is found and is not finishing. Any
            // exception from the notification is printed and passed to the config's handler
            // instead of propagating.
            Activity activity = SearchSuggestionAdapter.this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                try {
                    SearchSuggestionAdapter.this.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                    AppContainer.peekInstance().getConfig().handle(e);
                }
            }
        }
    };

    protected void onHotSpotClicked(HotSpotInfo hotSpotInfo) {

    }

    /**
     * Does nothing when the Optional holds null. An issue with supplements opens a search results
     * screen scoped to the publication; otherwise the issue is opened by its date.
     */
    private void handleIssueResult(final Publication publication, Optional pubOpt) {
        Publication issue = (Publication) pubOpt.getValue();
        if (issue == null) {
            return;
        }

        if (issue.getSupplementCount() > 0) {
            openSearchIssue(publication);
        } else {
            openIssueByDate(issue);
        }
    }


    /**
     * The intent extras carry the title as search text, the publication cid and request code 511,
     * and the screen is opened through the nested router.
     */
    private void openSearchIssue(Publication publication) {
        Intent intent = new Intent();
        intent.putExtra("search_text", publication.getTitle());
        intent.putExtra("issue_cid", publication.getCid());
        intent.putExtra("requestForResult", 511);
        AppContainer.peekInstance().getThemeHolder().openSearchResults(this.getChildRouter(), intent);
    }

    private void openIssueByDate(Publication publication) {
        // Locale.US fixes the yyyyMMdd digits regardless of the device locale, and the issue opens
        // through the top router with request code 511.
        String strDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(publication.issueDate);
        AppContainer.peekInstance().getThemeHolder().openIssue(getRouter(), publication.getCid(), null, strDate, 511);
    }

    /**
     * Tracks the catalog open, then looks up the first catalog entry for the cid and handles it on
     * the main thread; errors are only printed. The lookup lives in disposables, so a later clear
     * disposes it if it is still pending.
     */
    final void openPublication(final Publication publication) {
        AppContainer.peekInstance().getPermissionsAdapter().trackCatalogOpen(publication);
        disposables.add(AppContainer.peekInstance().getCatalogMetaProvider().observeFirstByCid(publication.getCid())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Optional>() {
                @Override
                public void accept(Optional publicationOptional) {
                    handleIssueResult(publication, publicationOptional);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            }));
    }


    /**
     * Every context-based lookup here, including activity and routers, starts from the search
     * view's context.
     */
    final Context getContext() {
        return searchView.getContext();
    }

    private Activity getActivity() {
        return ScreenNavigator.findActivity(getContext());
    }

    private Router getRouter() {
        return ScreenNavigator.findRouter(this.getContext());
    }

    private Router getChildRouter() {
        return ScreenNavigator.findNestedRouter(this.getContext());
    }

    /**
     * Disposes pending work and the bus subscription, so opinion follow updates no longer reach
     * this adapter.
     */
    @Override
    public void refresh() {
        disposables.clear();
        subscriptions.dispose();
    }

    /**
     * Replaces the data of the first Opinions row with a matching opinionId, notifies the list and
     * stops; all other rows are left unchanged.
     */
    private void updateOpinion(Opinion opinion) {
        for (int i = 0; i < items.size(); i++) {
            SearchItem it = items.get(i);
            if (it.type.equals(ItemType.Opinions) && opinion.opinionId == ((Opinion)it.data).opinionId) {
                it.data = opinion;
                notifyDataSetChanged();
                break;
            }
        }
    }

    private void addAdvancedSearch() {
        if (NetworkMonitor.isNetworkConnected() && DisplayUtils.isTablet()) {
            items.add(new AdvancedSearchItem(this, null, ItemType.AdvancedSearch));
        }
    }

    /**
     * Called only from addHistory, so the clear row directly follows a non-empty history section,
     * and only when online.
     */
    private void addClearSearch() {
        if (NetworkMonitor.isNetworkConnected()) {
            items.add(new ClearSearchItem(this, null, ItemType.ClearSearch));
        }
    }

    /**
     * Each add method adds nothing for an empty list; otherwise it adds a header followed by one
     * row per element, in list order.
     */
    private void addChannels(List<UserSummary> channels) {
        if (!channels.isEmpty()) {
            items.add(new SearchSuggestionAdapter.HeaderItem(null, ItemType.ChannelsHeader, getContext().getString(StringIds.channels)));
            for (int i = 0; i < channels.size(); i++) {
                items.add(new ChannelItem(this, channels.get(i), ItemType.Channels));
            }
        }
    }

    private void addHistory(List<HistoryEntry> history) {
        if (!history.isEmpty()) {
            items.add(new SearchSuggestionAdapter.HeaderItem(null, ItemType.HistoryHeader, getContext().getString(StringIds.history)));
            for (int i = 0; i < history.size(); i++) {
                items.add(new HistoryItem(this, history.get(i), ItemType.History));
            }
            this.addClearSearch();
        }
    }

    private void addHotSpots(List<HotSpotInfo> hotSpots) {
        if (!hotSpots.isEmpty()) {
            items.add(new SearchSuggestionAdapter.HeaderItem(null, ItemType.HotSpotsHeader, getContext().getString(StringIds.hot_spots)));
            for (int i = 0; i<hotSpots.size(); i++) {
                items.add(new HotSpotItem(this, hotSpots.get(i), ItemType.HotSpots));
            }
        }
    }

    private void addSources(List<Publication> pubs) {
        if (!pubs.isEmpty()) {
            // A single formatter in the device's default locale is shared by every SourceItem in
            // this batch.
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            items.add(new SearchSuggestionAdapter.HeaderItem(null, ItemType.SourcesHeader, getContext().getString(StringIds.sources)));
            for (int i = 0; i<pubs.size(); i++) {
                items.add(new SourceItem(this, pubs.get(i), ItemType.Sources, format));
            }
        }
    }

    private void addOpinions(OpinionsInfo opinions) {
        // Opinion results are not shown by this adapter
        throw null;
    }

    private void addTrends(OpinionsInfo opinions) {
        // Trend results are not shown by this adapter
        throw null;
    }

    private void addRecommendations(List<SearchApi.Suggestion> suggestions) {
        if (!suggestions.isEmpty()) {
            items.add(new SearchSuggestionAdapter.HeaderItem(null, ItemType.RecommendationsHeader, getContext().getString(StringIds.recommendations)));
            for (int i = 0; i<suggestions.size(); i++) {
                items.add(new SuggestionItem(this, suggestions.get(i), ItemType.Recommendations));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a different row after each rebuild.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list may hand back a recycled convertView of the same view type, or null; bindView
        // casts it to its own view class or creates a new one.
        return items.get(position).bindView(convertView);
    }

    @Override
    public int getViewTypeCount() {
        // Returns one type per ItemType constant, which covers the full range of ordinals that
        // getViewType returns.
        return ItemType.values().length;
    }
}
