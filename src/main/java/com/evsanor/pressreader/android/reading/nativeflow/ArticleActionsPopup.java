/*
 * Builds and shows a popup menu of actions for an article or a selected page range, and reuses the
 * same popup window to show a comments thread. buildMenu assembles PopupItems from the
 * ActionsConfig flags, network state and feature flags, then showPopupAt sets either a plain
 * ListView or a page-set creation view as content and positions the window. Collection membership
 * is fetched by zipping two CollectionsCache singles, and the results fill the collections list
 * and allCollectionsJson, which the bookmark actions and the collection edit dialog read later.
 * Actions that need an account push a retry onto a RunnableQueue keyed by ServicePair, which
 * onServiceChanged runs when the RxBus posts a service change. Dismissing clears the
 * CompositeDisposable, while the ServicePair subscription outlives destroy as long as a sign-in
 * retry is queued.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Action;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.DrawableIds;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.articleview.ActionsConfig;
import com.evsanor.pressreader.android.articleview.ArticleFlowView;
import com.evsanor.pressreader.android.articleview.ArticleListener;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.events.CatalogHolder;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.CollectionApi;
import com.evsanor.pressreader.android.core.net.PostService;
import com.evsanor.pressreader.android.core.net.VoteApi;
import com.evsanor.pressreader.android.core.share.ArticleActions;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CollectionsCache;
import com.evsanor.pressreader.android.reading.nativeflow.comments.CommentsThreadView;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CollectionEditDialog;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CopyArticleDialog;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.OptionsBottomSheet;
import com.evsanor.pressreader.android.reading.nativeflow.model.BookmarkActionsKt;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.FeedTag;
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue;
import com.evsanor.pressreader.android.reading.nativeflow.views.ReactionsView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.search.SearchQuery;
import com.evsanor.pressreader.android.util.RunnableQueue;
import com.evsanor.pressreader.android.view.CreatePageSetContextView;
import com.evsanor.pressreader.android.view.ScrollSafePopupWindow;
import com.evsanor.pressreader.android.view.popup.PopupItem;
import com.evsanor.pressreader.android.view.popup.PopupMenuAdapter;
import com.evsanor.pressreader.android.view.popup.PopupSelection;
import com.evsanor.pressreader.android.view.popup.TextPopupItem;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Acts as an ArticleFlowView whose callbacks either build the action menu (openPage, loadPage,
 * openPageAt, setFlags) or swap in a comments view (openLink, openArticleMode), while the
 * ServicesConsumer callback does nothing.
 */
public class ArticleActionsPopup extends ScrollSafePopupWindow implements ArticleFlowView, ServiceReachabilityChecker.ServicesConsumer {

    /**
     * Holds deferred work keyed by event class: showForItem and showActions push retries under
     * ServicePair, onServiceChanged runs them, and onActivityResult drops them when sign-in is
     * cancelled.
     */
    private final RunnableQueue eventBus = new RunnableQueue();
    /**
     * Filled by the inject call in the constructor, and supplies the per-article collection search
     * and the full collection list.
     */
    CollectionsCache dataSource;
    /**
     * Also injected, and read here only for the feature flags that switch the bookmarks dialog and
     * bookmark page sets on or off.
     */
    AppConfig subscriptionManager;
    /**
     * Read by releaseResources: while it is true, closing the window does not call
     * listener.onLoadFinish.
     */
    public boolean dismissed;
    /**
     * In Bookmarks mode, fillBookmarkActions adds a remove-from-collection action.
     */
    private ArticleHtmlController.ViewMode mode;
    /**
     * Never null after construction, because it falls back to ActionsConfig.forService when none
     * is passed, and each boolean gates one group of menu items in buildMenu.
     */
    private ActionsConfig menuConfig;
    /**
     * Replaced by onServiceChanged on each ServicePair event, so network calls started after a
     * sign-in use the new service.
     */
    private Service service;
    /**
     * The issue passed at construction. It is the share source when a selection has no article,
     * and it is handed to the page-set view and the edit dialog.
     */
    private com.evsanor.pressreader.android.core.article.Issue defaultSource;

    /**
     * Built from a localized pattern string with the default locale, and formats the earliest
     * collection date in the bookmarks item title.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The id/name array of all collections, set by the store methods, by the offline path and by
     * the page-set view, and then passed to CollectionEditDialog.
     */
    private JsonElement allCollectionsJson;

    /**
     * The bookmarks menu item from the latest buildMenu, which fillBookmarkActions updates once
     * the async collection lookup finishes.
     */
    private TextPopupItem collectionsItem;

    /**
     * Collections that contain the current article, rebuilt in place by updateCollections, and
     * null until the first update.
     */
    private List<FeedTag> collections;

    /**
     * Holds the network subscriptions this popup starts, and is cleared on dismiss so pending
     * callbacks for a closed menu do not run.
     */
    private CompositeDisposable disposables;
    /**
     * Subscription to ServicePair events. It is disposed by destroy, or by onServiceChanged after
     * destroy when a retry was pending.
     */
    private final Disposable serviceSubscription;
    // A sign-in retry waits for the next ServicePair, so destroy keeps the subscription until it has run.
    private boolean retryQueued;
    /**
     * Set by destroy, and tells onServiceChanged to dispose the subscription once the queued retry
     * has run.
     */
    private boolean destroyed;
    /**
     * When attachView has set this, the list popup opens at this view's screen position instead of
     * at the passed coordinates.
     */
    private View anchorView;
    /**
     * Receives the outcome of each menu choice, and is set to null by destroy.
     */
    private ArticleListener listener;

    /**
     * Themed context used for every dialog, string and view created here, with the same style as
     * the wrapper handed to the superclass.
     */
    private final androidx.appcompat.view.ContextThemeWrapper themedContext;

    /**
     * A null library item yields a null issue, while the config is still derived from the item
     * and the service.
     */
    public ArticleActionsPopup(final Context context, ArticleHtmlController.ViewMode mode, MyLibraryItem item, Service service) {
        this(context, mode, item == null ? null : item.getIssueInfo(), service, ActionsConfig.fromLibraryItem(item, service));
    }

    /**
     * Has nothing to reset, since buildMenu rebuilds the menu state on each call.
     */
    @Override
    public void reset() {
    }

    /**
     * Injection runs before anything reads dataSource or subscriptionManager. The dismiss listener
     * and the ServicePair subscription are set up here, so every instance listens for service
     * changes until destroy releases it.
     */
    public ArticleActionsPopup(final Context context, ArticleHtmlController.ViewMode mode, com.evsanor.pressreader.android.core.article.Issue model, Service service, ActionsConfig menuConfig) {
        // The superclass gets its own themed wrapper, built with the same style as themedContext.
        super(new androidx.appcompat.view.ContextThemeWrapper(context, StyleIds.r));

        AppContainer.peekInstance().getAppComponent().inject(this);

        this.menuConfig = menuConfig == null ? ActionsConfig.forService(service) : menuConfig;

        this.service = service;
        this.themedContext = new androidx.appcompat.view.ContextThemeWrapper(context, StyleIds.r);
        this.defaultSource = model;
        this.dateFormat = new SimpleDateFormat(themedContext.getString(StringIds.r1), Locale.getDefault());
        this.mode = mode;
        this.disposables = new CompositeDisposable();

        // Being outside-touchable and focusable lets a tap outside the window close it, which runs
        // the dismiss listener.
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);

        // Each time the window closes, releaseResources runs and clears pending subscriptions.
        setOnDismissListener(this::releaseResources);
        // Events are delivered on the main thread because onServiceChanged runs queued work that
        // shows UI.
        serviceSubscription = RxBus.getInstance().ofType(ServicePair.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceChanged);
    }

    /**
     * Tells the listener that loading is over unless dismissed is set. It then clears the
     * composite without disposing it, so later menus can still add subscriptions to it.
     */
    private void releaseResources() {
        if (listener != null && !dismissed) {
            listener.onLoadFinish();
        }

        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Adopts the event's first service when the event's second service has the same name as the
     * current one, and otherwise rereads the account's current service. It then replays every
     * queued retry, resets the retry flag and, if destroy already ran, drops the subscription.
     */
    private void onServiceChanged(ServicePair data) {
        if (data.getSecond() != null && data.getSecond().name.equals(service.name)) {
            service = data.getFirst();
        } else {
            // This fallback covers events about other services and pairs with no second service.
            service = AppContainer.peekInstance().getAccount().getCurrentService();
        }

        // Runs after the service is updated, so the retried actions use the new service.
        eventBus.runAll(ServicePair.class);
        retryQueued = false;
        if (destroyed)
            serviceSubscription.dispose();
    }

    /**
     * Replays a share selection that showForItem deferred behind sign-in.
     */
    private void retryShow(PopupSelection selection) {
        showForItem(selection);
    }

    /**
     * Public entry for combining one article's collection search with the full collection list, as
     * storeCollections describes.
     */
    public JsonElement applyCollections(JsonElement articleCollections, JsonElement allCollections) {
        return storeCollections(articleCollections, allCollections);
    }

    /**
     * Does the same work as applyCollections through a separate entry point.
     */
    public JsonElement applyCollectionsCopy(JsonElement articleCollections, JsonElement allCollections) {
        return storeCollectionsCopy(articleCollections, allCollections);
    }

    /**
     * Expects the first argument to be an object with a "collections" array, and the second to be
     * the id/name array. Returns the first argument unchanged and keeps the second in allCollectionsJson for
     * the edit dialog.
     */
    private JsonElement storeCollections(JsonElement articleCollections, JsonElement allCollections) {
        allCollectionsJson = allCollections;
        // A missing "collections" key fails here, because get returns null.
        updateCollections(articleCollections.getAsJsonObject().get("collections").getAsJsonArray(), allCollections);
        return articleCollections;
    }

    /**
     * Does the same work as storeCollections.
     */
    private JsonElement storeCollectionsCopy(JsonElement articleCollections, JsonElement allCollections) {
        allCollectionsJson = allCollections;
        updateCollections(articleCollections.getAsJsonObject().get("collections").getAsJsonArray(), allCollections);
        return articleCollections;
    }

    /**
     * Runs on the main thread after the online collection lookup. It marks the article with the
     * ids of its collections, highlights the bookmarks item when any exist, titles it with the
     * earliest collection date and, when the bookmarks dialog is on, adds the list of names as
     * text. The adapter is notified because the list is already on screen.
     */
    private void fillBookmarkActions(Article item, List<PopupItem> actions, final Resources resources) {
        item.setIdsFromCollections(collections);

        if (collectionsItem != null) {
            // This is the same object as collectionsItem, so the changes show in the list that
            // already holds it.
            TextPopupItem newCollections = collectionsItem;
            newCollections.setHighlighted(item.hasIds());

            if (item.hasIds()) {
                String names = FeedTag.joinNames(collections);
                newCollections.setTitle(themedContext.getString(StringIds.D5, dateFormat.format(FeedTag.earliestDate(collections))));
                if (subscriptionManager.getFeatureFlags().isBookmarksDialogEnabled()) {
                    // An empty names string leaves the text blank instead of showing a label with
                    // no names after it.
                    newCollections.setText(TextUtils.isEmpty(names) ? "" : themedContext.getString(StringIds.T0) + ": " + names);
                }

                if (mode == ArticleHtmlController.ViewMode.Bookmarks) {
                    // The item goes in at size minus one, so with three items it lands at index 2,
                    // ahead of the last item.
                    actions.add(actions.size() - 1,
                            new PopupItem(0, DrawableIds.ic_popup_remove_from_collection, resources.getString(StringIds.j0), null,
                                    new PopupItem.ItemActionListener() {

                                        private void closeDialog(Dialog dialog) {
                                            dismiss();
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onItemAction(View view, PopupItem popupItem, int index) {
                                            // A blocking progress dialog that closes on both
                                            // success and failure; on success the popup closes
                                            // too.
                                            Dialog dialog = ProgressDialog.show(themedContext, null,
                                                    themedContext.getString(StringIds.P1), true);
                                            dialog.show();
                                            AppContainer.peekInstance().getPermissionsAdapter().trackContentView(item, "added");
                                            // Removes the article's root id from its collections,
                                            // and the call is kept in disposables so dismissing
                                            // the popup drops the callback.
                                            disposables.add(CollectionApi.removeArticleFromCollections(service, item.getRootArticleId())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(() -> closeDialog(dialog), throwable -> dialog.dismiss()));
                                        }
                                    }));
                }
            }

            ((BaseAdapter) ((ListView) getContentView()).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Offline path: no per-article results exist, so collections ends up empty while allCollectionsJson
     * keeps the cached id/name list.
     */
    private void applyCollectionsJson(JsonElement allCollections) {
        allCollectionsJson = allCollections;
        // An empty results array empties collections while keeping the list non-null.
        updateCollections(new JsonArray(), allCollectionsJson);
    }

    /**
     * Closes the popup first. Authorization opens only when the article has no library item, the reading
     * mode is not Free and the account is a device account. Every other case goes back through the
     * listener.
     */
    private void onPremiumClick(Article item, View view, PopupItem popupItem, int i) {
        dismiss();

        // True when any link from the article to a library item is missing, including a null
        // article.
        boolean noPageAvailable = item == null || item.getSource() == null || item.getSource().getLibraryItem() == null;
        AppConfig manager = AppContainer.peekInstance().getCoreServices();
        if (noPageAvailable && (manager.getReadingSettings().getChannelFeedArticleAccessMode() != AppConfig.ChannelFeedArticleAccessMode.Free)
                && service.isDeviceAccount()) {
            AppContainer.peekInstance().getThemeHolder().openAuthorizationOrFallback(themedContext);
        } else {
            listener.onBack();
        }
    }

    /**
     * Closes the popup and reports the menu action, and buildMenu wires this only to the dismiss
     * item.
     */
    private void onDismissClick(View view, PopupItem popupItem, int i) {
        dismiss();
        listener.onMenu();
    }

    /**
     * Serves as the retry after sign-in. It fetches the article's collections and the full list
     * together, and shows the actions once both arrive. Errors are swallowed, so a failed lookup
     * shows nothing.
     */
    private void loadAndShow(Article article, Set<Integer> pages, Issue issue) {
        disposables.add(
                Single.zip(
                        dataSource.searchCollections(service, article.getRootArticleId()),
                        dataSource.getCollections(service),
                        new ArticleJsonUpdateFunction(this)
                ).ignoreElement().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> showAfterLoad(article, pages, issue), throwable -> { })
        );
    }

    /**
     * The article's ids are set from collections first, because showActions passes article.getIds
     * to the edit dialog.
     */
    private void showAfterLoad(Article article, Set<Integer> pages, Issue issue) {
        article.setIdsFromCollections(collections);
        showActions(article, pages, issue);
    }

    /**
     * Posts a CatalogHolder for the article on the RxBus so subscribers to that event see the
     * change, and returns null to fit a Kotlin function that returns Unit.
     */
    static Unit notifyArticleChanged(Article article) {
        RxBus.getInstance().post(new CatalogHolder(article));
        return null;
    }

    /**
     * Builds an id-to-name map from the full list, then refills collections with one FeedTag per
     * result and names each tag from the map. For example, a full list [{id:a, name:News}] and one
     * result for id a give one tag named News, while a result whose id is not in the map gets a
     * null name. The list is cleared in place, so the same list object stays.
     */
    private void updateCollections(JsonArray results, JsonElement allCollections) {
        JsonArray collectionContains = allCollections.getAsJsonArray();
        Map<String, String> idNameMap = new HashMap<>();

        for (int i = 0; i < collectionContains.size(); i++) {
            JsonObject collection = collectionContains.get(i).getAsJsonObject();
            // A duplicate id keeps the last name seen.
            idNameMap.put(collection.get("id").getAsString(), collection.get("name").getAsString());
        }
        if (collections == null) {
            collections = new ArrayList<>();
        } else {
            collections.clear();
        }
        for (int i = 0; i < results.size(); i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            FeedTag artCollection = new FeedTag(result);
            artCollection.setName(idNameMap.get(artCollection.getId()));
            collections.add(artCollection);
        }
    }

    /**
     * A model whose service is a registered user's goes to ArticleActions.shareFromPageSet. Otherwise,
     * if access is allowed, ArticleActions.shareWithPages gets the article's source or defaultSource when there is no article.
     */
    private void showForItem(final PopupSelection item) {
        Issue model = item.getModel();
        Article article = item.getSource();
        Set<Integer> pages = item.getSelectedIds();

        if (model != null && model.getService() != null && model.getService().isRegisteredUser()) {

            ArticleActions.shareFromPageSet(ScreenNavigator.findActivity(themedContext), model);

        } else {
            if (ArticleUtils.canAccessArticles(service)) {
                com.evsanor.pressreader.android.core.article.Issue source = article != null ? article.getSource() : defaultSource;

                ArticleActions.shareWithPages(ScreenNavigator.findActivity(themedContext), service,
                        article, source, pages);
            } else {
                // Queues this same selection to be replayed after a service change, then opens
                // authorization through the theme holder.
                eventBus.push(ServicePair.class, () -> retryShow(item));
                AppContainer.peekInstance().getThemeHolder().openAuthorizationOrFallback(themedContext);
            }
        }
    }

    /**
     * Assembles the menu from the ActionsConfig flags and shows it. With an article, it first
     * starts the collection lookup: online it zips the search with the full list and then updates
     * the bookmarks item, and offline it reads only the cached list. Items are added in a fixed
     * order, every listener closes the popup first, and most items are enabled only while the
     * network is connected.
     */
    private void buildMenu(Article item, final Issue issue, boolean canSetPageLayout, boolean canDismiss,
                           boolean browsingAllowed, final int x, final int y, final int itemPosition,
                           final boolean canSearch, final boolean isTopBottomBar, boolean showTranslate) {

        Activity activity = ScreenNavigator.findActivity(themedContext);
        // No window can be shown when the activity is missing or finishing.
        if (activity == null || activity.isFinishing())
            return;

        Context context = themedContext;
        final Resources res = context.getResources();
        final List<PopupItem> actions = new ArrayList<>();

        if (item != null) {
            if (NetworkMonitor.isNetworkConnected()) {
                // The callback is posted to the main thread, so it runs after this method has
                // already shown the popup.
                disposables.add(Single.zip(
                        dataSource.searchCollections(service, item.getRootArticleId()),
                        dataSource.getCollections(service),
                        new ArticleJsonMergeFunction(this))
                        .ignoreElement().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> fillBookmarkActions(item, actions, res), throwable -> { })
                );
            } else if (CollectionsCache.hasCachedCollections()) {
                // Offline, only the full list is read, so collections ends up empty.
                disposables.add(dataSource.getCollections(service)
                        .subscribe(data -> applyCollectionsJson(data)));
            }
        }

        // Captured for the listeners below, because their own parameter is also named item and
        // hides this one.
        final Article article = item;
        if (menuConfig.pageViewing && item != null) {

            PopupItem shareItem = new PopupItem(0, DrawableIds.ic_popup_share, res.getString(StringIds.E5), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            listener.onArticleShared(article);
                        }
                    });

            shareItem.setEnabled(NetworkMonitor.isNetworkConnected() ||
                    (article.getSource() != null && AppContainer.peekInstance().getLibrary().findByKeyIgnoreCase(article.getSource().getIssueId()) != null)); //依赖网络状态和设备上的内容

            actions.add(shareItem);
        }

        if (menuConfig.textViewing && item != null) {

            actions.add(new PopupItem(0, DrawableIds.ic_popup_delete, res.getString(StringIds.n9), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            listener.onArticleDeleted(article);
                        }
                    }));
        }

        // This item is offered even without an article, and its click passes the possibly null
        // article along with the anchor view.
        if (menuConfig.translation && showTranslate) {
            PopupItem translateItem = new PopupItem(0, DrawableIds.ic_popup_translate, context.getString(StringIds.H9), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();

                            listener.onArticleClick(article, anchorView);
                        }
                    });
            translateItem.setChecked(true);
            translateItem.setEnabled(NetworkMonitor.isNetworkConnected());
            actions.add(translateItem);
        }

        if (menuConfig.commenting && item != null) {
            final Article finalItem = item;
            PopupItem commentItem = new PopupItem(0, DrawableIds.ic_popup_comment, res.getString(StringIds.X0), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();

                            listener.onArticleSelected(finalItem);
                        }
                    });
            commentItem.setChecked(true);
            commentItem.setEnabled(finalItem.needsPurchase() && NetworkMonitor.isNetworkConnected());
            actions.add(commentItem);
        }

        if (menuConfig.bookmarks && item != null) {
            // Wraps the article, issue and clicked position as a PopupSelection, and executing it
            // reopens the actions flow for that selection.
            TextPopupItem collections = new TextPopupItem(0, DrawableIds.ic_popup_collections, res.getString(StringIds.O7), "",
                    new PopupSelection(item, issue, new HashSet<Integer>() {{
                        add(itemPosition);
                    }}) {
                        @Override
                        public void execute() {
                            dismiss();

                            showActions(getSource(), getSelectedIds(), getModel());
                        }
                    });
            // Kept so that fillBookmarkActions can update this item once the collections arrive.
            collectionsItem = collections;
            collections.setHighlighted(item.hasIds());
            collections.setChecked(true);
            collections.setEnabled(NetworkMonitor.isNetworkConnected());
            actions.add(collections);
        }

        if (menuConfig.listening && canSetPageLayout) {

//添加听力控件
            PopupItem clear = new PopupItem(0, DrawableIds.ic_popup_listen, res.getString(StringIds.m0), null,
                    (v, view, i) -> onPremiumClick(article, v, view, i));
            // Checked when local TTS is off, and enabled while offline only when local TTS is in
            // use.
            clear.setChecked(!AppContainer.peekInstance().getUserProvider().isUseLocalTts());
            clear.setEnabled(NetworkMonitor.isNetworkConnected() || AppContainer.peekInstance().getUserProvider().isUseLocalTts());
            actions.add(clear);
        }

        // With no article, general sharing appears only when bookmark page sets are enabled.
        if (menuConfig.generalSharing && browsingAllowed && (item != null || subscriptionManager.getFeatureFlags().isBookmarksPageSetsEnabled())) {

            // Executing this selection passes it to showForItem, which shares it or queues it
            // behind sign-in.
            PopupItem sharingItem = new PopupItem(0, DrawableIds.ic_popup_share_selection, res.getString(StringIds.r0),
                    new PopupSelection(item, issue, new HashSet<Integer>() {
                        {
                            add(itemPosition);
                        }
                    }) {
                        @Override
                        public void execute() {
                            dismiss();
                            showForItem(this);
                        }
                    });
            sharingItem.setChecked(true);
            sharingItem.setEnabled(NetworkMonitor.isNetworkConnected());
            actions.add(sharingItem);
        }

        if (menuConfig.copying && item != null) {

            final Article finalItem = item;
            PopupItem copyItem = new PopupItem(0, DrawableIds.ic_popup_copy, res.getString(StringIds.u4), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            showDialogFor(finalItem);
                        }
                    });

            actions.add(copyItem);
        }

        // The edit and remove items share the managePost flag, so they always appear together.
        if (menuConfig.managePost) {

            PopupItem editItem = new PopupItem(0, DrawableIds.ic_popup_edit, res.getString(StringIds.W1), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            listener.onArticleOpened(article);
                        }
                    });
            editItem.setChecked(true);
            editItem.setEnabled(NetworkMonitor.isNetworkConnected());
            actions.add(editItem);
        }

        if (menuConfig.managePost) {

            PopupItem removeItem = new PopupItem(0, DrawableIds.ic_popup_remove, res.getString(StringIds.j0), null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            // Removal asks for confirmation first, as confirmRemove shows.
                            confirmRemove(article);
                        }
                    });
            removeItem.setChecked(true);
            removeItem.setEnabled(NetworkMonitor.isNetworkConnected());
            actions.add(removeItem);
        }

        // The options sheet appears only for the top/bottom bar entry, which openPageAt sets when
        // an article is present.
        if (menuConfig.commentPosting && isTopBottomBar) {

            actions.add(new PopupItem(0, DrawableIds.ic_popup_options, res.getString(StringIds.l0),
                    null,
                    new PopupItem.ItemActionListener() {
                        @Override
                        public void onItemAction(View v, PopupItem item, int position) {
                            dismiss();
                            OptionsBottomSheet optionsSheet = new OptionsBottomSheet(themedContext);
                            optionsSheet.show();
                        }
                    }));
        }

        // The reactions row is an item with its own layout rather than a text action.
        if (item != null && menuConfig.voteEnabled) {
            actions.add(new ArticleViewItem(item));
        }

        // This item is added last, so a menu with nothing else holds only this item, and
        // showPopupAt then calls onMenu instead of showing.
        if (canDismiss) {
            PopupItem dismissItem = new PopupItem(0, DrawableIds.ic_popup_dismiss, res.getString(StringIds.q4), null,
                    (v, view, i) -> onDismissClick(v, view, i));

            actions.add(dismissItem);
        }

        // The menu is shown before the async lookups finish, and their callbacks update the items
        // in place later.
        showPopupAt(actions, x, y, itemPosition, issue, item, canSearch);

        // Votes are fetched with no result handler, and the subscription is kept only in
        // disposables.
        if (item != null && NetworkMonitor.isNetworkConnected()) {
            disposables.add(
                    VoteApi.getVotes(service, item.getRootArticleId()).subscribe()
            );
        }

    }

    /**
     * Closes the popup and opens the copy dialog for the article.
     */
    private void showDialogFor(final Article item) {
        dismiss();
        CopyArticleDialog dialog = new CopyArticleDialog(themedContext, item);
        dialog.show();
    }

    /**
     * Returns the tags' ids as a set, so duplicates collapse: tags a, a and b give {a, b}.
     */
    private Set<String> collectIds(Collection<FeedTag> sections) {
        Set<String> pageIds = new HashSet<>(sections.size());
        for (FeedTag tag : sections) {
            pageIds.add(tag.getId());
        }

        return pageIds;
    }

    /**
     * Picks the content and position. It returns without showing when the activity is gone, or
     * when the list is empty and the page-set view is unavailable, and a menu holding only the
     * dismiss item becomes a call to listener.onMenu. Otherwise it sets a ListView or a
     * CreatePageSetContextView, fixes the width and shows the window at the anchor or at the given
     * point.
     */
    private void showPopupAt(final List<PopupItem> actions, int x, int y,
                             int itemPosition,
                             Issue issue,
                             Article article, boolean canSearch) {

        Activity activity = ScreenNavigator.findActivity(themedContext);
        if (activity == null || activity.isFinishing())
            return;

        // An empty menu is shown only when bookmarks and page sets are enabled. In that
        // case the page-set creation view below supplies the content.
        if (actions.isEmpty() && (!menuConfig.bookmarks || !subscriptionManager.getFeatureFlags().isBookmarksPageSetsEnabled())) {
            return;
        }

        if (actions.size() == 1 && actions.get(0).getIconRes() == DrawableIds.ic_popup_dismiss) {
            listener.onMenu();
            return;
        }

        // A plain list is used whenever an article is present. The page-set creation view is used
        // only with no article, bookmarks and page sets enabled.
        if (article != null || !menuConfig.bookmarks
                || !subscriptionManager.getFeatureFlags().isBookmarksPageSetsEnabled()) {
            ListView list = new ListView(themedContext);
            list.setContentDescription(themedContext.getString(StringIds.o9));
            PopupMenuAdapter adapter = new PopupMenuAdapter(themedContext, actions);
            list.setAdapter(adapter);
            setContentView(list);
        } else {
//显示页面集合创建窗口。

            CreatePageSetContextView contextView = new CreatePageSetContextView(themedContext,
                    actions, defaultSource, itemPosition, issue,
                    new CreatePageSetContextView.PageSetListener() {

                        @Override
                        public void onPageSetsLoaded(JsonElement jsonElement) {
                            // Keeps the list the view loaded, so a later edit dialog receives it.
                            allCollectionsJson = jsonElement;
                        }

                        @Override
                        public void onPageSetClicked(Issue issue) {
                            dismiss();

                            // With a null article, showActions builds the edit dialog from the
                            // issue's pages.
                            showActions(null, issue.getPages(), issue);
                        }

                        @Override
                        public void onPageSelected(int currentPageIndex) {
                        }

                        @Override
                        public void onPagesChosen(Issue model,
                                                  Set<Integer> pages) {
                            dismiss();

                            showActions(null, pages, model);
                        }
                    }, service,
                    canSearch && subscriptionManager.getFeatureFlags().isBookmarksDialogEnabled());

            setContentView(contextView);
        }

        // The list popup always uses the width from DisplayUtils.dp(320) and wraps its height.
        final int popupWidth = DisplayUtils.dp(320);
        setWidth(popupWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        if (anchorView != null) {
            int[] anchorPos = new int[2];
            anchorView.getLocationOnScreen(anchorPos);

            // The popup's top-left corner is placed at the anchor view's top-left screen position.
            showAtLocation(anchorView, Gravity.START | Gravity.TOP, anchorPos[0], anchorPos[1]);
        } else {
            // Centres the popup horizontally on x: with x = 500 and a width that resolves to 300
            // px, its left edge sits at 350.
            showAtLocation((View) ScreenNavigator.findActivity(themedContext).findViewById(android.R.id.content),
                    Gravity.NO_GRAVITY, x - popupWidth / 2, y);
        }
    }

    /**
     * Asks for confirmation, then deletes the post named by the article's display name while a
     * progress dialog shows. Success reports the article through listener.onArticleSaved, failure
     * shows the error message in a toast, and cancel just closes the dialog.
     */
    private void confirmRemove(final Article item) {
        new androidx.appcompat.app.AlertDialog.Builder(themedContext, StyleIds.u).setTitle(StringIds.b1).setMessage(StringIds.v1).setCancelable(true)
                .setNegativeButton(StringIds.h0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(StringIds.t0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final ProgressDialog progressDialog = ProgressDialog.show(themedContext, null,
                                themedContext.getString(StringIds.P1), true);

                        progressDialog.show();

                        disposables.add(PostService.deletePost(service, item.getDisplayName())
                                .subscribe(new Action() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        listener.onArticleSaved(item);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        progressDialog.dismiss();
                                        Toast.makeText(themedContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }));
                    }
                }).show();
    }


    /**
     * Uses the shorter screen side, capped at DisplayUtils.dp(700). For a 1080 by 1920 point, the
     * side is 1080 before the cap.
     */
    private int getMaxWidth() {
        Point point = DisplayUtils.getScreenSize(themedContext);
        int maxWidth = Math.min(point.x , point.y);
        return Math.min(DisplayUtils.dp(700), maxWidth);
    }

    @Override
    public void openPage(Article article, final int pageId, Issue issue) {
        // Wraps the single page id in a set, so page 7 becomes {7}.
        showActions(article, new HashSet<Integer>() {
            {
                add(pageId);
            }
        }, issue);
    }

    /**
     * Proceeds when the issue's service is a registered user's, bookmarking is allowed, or articles are
     * accessible. Otherwise it defers until the service changes.
     */
    public void showActions(Article article, Set<Integer> pages, Issue issue) {
        if ((issue != null && issue.getService() != null && issue.getService().isRegisteredUser()) ||
                (BookmarkActionsKt.canBookmark(service)) || ArticleUtils.canAccessArticles(service)) {

            // With the bookmarks dialog enabled, the edit dialog gets the article's ids. With no article it
            // gets page ids from the issue's sections, or else from the cached collections, or
            // null when neither exists.
            if (subscriptionManager.getFeatureFlags().isBookmarksDialogEnabled()) {
                Set<String> pageIds = null;
                if (issue != null && issue.getSections() != null) {
                    pageIds = collectIds(issue.getSections());
                } else if (collections != null) {
                    pageIds = collectIds(collections);
                }

                // The article form passes the article's ids, and the selection form passes page
                // ids, defaultSource, the pages and the issue.
                CollectionEditDialog collectionsDialog = article != null ? new CollectionEditDialog(themedContext, service,
                        allCollectionsJson, article.getIds(), article)
                        : new CollectionEditDialog(themedContext, service, allCollectionsJson,
                        pageIds, defaultSource, pages, issue);

                collectionsDialog.show();
            } else if (article != null) {
                // With the bookmarks dialog off, the article's bookmark is toggled directly, and
                // an ArticleDetailsRunnable for the article is handed to toggleBookmark.
                disposables.add(
                        BookmarkActionsKt.toggleBookmark(service, article, new ArticleDetailsRunnable(article))
                                .subscribe()
                );
            }
        } else {
            // The retry reloads collections through loadAndShow, because the service will differ
            // after sign-in. retryQueued keeps the ServicePair subscription alive through destroy,
            // and 20004 is the request code that onActivityResult checks for a cancelled sign-in.
            eventBus.push(ServicePair.class, () -> loadAndShow(article, pages, issue));
            retryQueued = true;
            AppContainer.peekInstance().getThemeHolder().showSignIn(ScreenNavigator.findRouter(themedContext), 20004);
        }
    }

    @Override
    public void setQuery(String query) {
        // This popup does not support queries, so any call throws.
        throw new RuntimeException("User Html based SmartPopup implementation");
    }

    /**
     * Replaces the menu with a comments thread for the article and url, sizes the window for the
     * device and centres it over the activity content. It then loads the thread and calls
     * viewArticle on the permissions adapter.
     */
    @Override
    public void openLink(Article article, String url) {
        CommentsThreadView commentsView = new CommentsThreadView(
                new androidx.appcompat.view.ContextThemeWrapper(themedContext, StyleIds.w), null);
        setContentView(commentsView);

        commentsView.setListener(new CommentsThreadView.CommentsListener() {

            @Override
            public void onOpinionSelected(Opinion of) {
                dismiss();
                listener.onOpinion(of);
            }

            @Override
            public void onLocationSelected(String query) {
                dismiss();
                listener.onSearchOpen(SearchQuery.forQuery(query));
            }

            @Override
            public void onLoginRequired() {
                AppContainer.peekInstance().getThemeHolder().openAuthorizationOrFallback(themedContext);
            }

            @Override
            public void dismiss() {
                ArticleActionsPopup.this.dismiss();
            }

            @Override
            public void onCommentsCountChanged(Article item) {
                // Forwards the new comment count, keyed by the root article id.
                listener.onCommentsCountChanged(item.getRootArticleId(), item.getCommentCount());
            }
        });

        // When DisplayUtils.isTablet() holds, the thread is capped at getMaxWidth and wraps its height.
        // Otherwise it fills the screen.
        if (DisplayUtils.isTablet()) {
            // On a 1200 by 1920 screen, for example, the width is the smaller of 1200 and dp(700).
            setWidth(getMaxWidth());
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        showAtLocation((View) ScreenNavigator.findActivity(themedContext).findViewById(android.R.id.content),
                Gravity.CENTER, 0, 0);

        commentsView.load(service, article, url);
        AppContainer.peekInstance().getPermissionsAdapter().viewArticle(ScreenNavigator.findActivity(themedContext), article);
    }

    @Override
    public void addListener(ArticleListener listener) {
        // Only one listener is kept, and each call replaces the previous one.
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // The subscription stays while a retry is queued so the retry can still run, and
        // onServiceChanged disposes it afterwards.
        listener = null;
        destroyed = true;
        if (!retryQueued)
            serviceSubscription.dispose();
    }

    @Override
    public void openArticleMode(Article item, Comment block) {
        CommentsThreadView commentsView = new CommentsThreadView(
                new androidx.appcompat.view.ContextThemeWrapper(themedContext, StyleIds.w), null);
        setContentView(commentsView);

        commentsView.setListener(new CommentsThreadView.CommentsListener() {

            @Override
            public void onOpinionSelected(Opinion of) {
                dismiss();
                listener.onOpinion(of);
            }

            @Override
            public void onLocationSelected(String query) {
                dismiss();
                listener.onSearchOpen(SearchQuery.forQuery(query));
            }

            @Override
            public void onLoginRequired() {
                AppContainer.peekInstance().getThemeHolder().openAuthorizationOrFallback(themedContext);
            }

            @Override
            public void dismiss() {
                ArticleActionsPopup.this.dismiss();
            }

            @Override
            public void onCommentsCountChanged(Article item) {
                listener.onCommentsCountChanged(item.getRootArticleId(), item.getCommentCount());
            }
        });


        if (DisplayUtils.isTablet()) {
            setWidth(getMaxWidth());
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        showAtLocation((View) ScreenNavigator.findActivity(themedContext).findViewById(android.R.id.content),
                Gravity.CENTER, 0, 0);


        commentsView.loadThread(service, item, block);
    }

    @Override
    public void setFlags(final boolean translationSupported, final boolean downloaded) {
        // Builds a menu with no article or issue at 0,0, with the two flags passed in the
        // isTopBottomBar and showTranslate positions.
        buildMenu(null, null, false, false, false, 0, 0, 0, false,
                translationSupported, downloaded);
    }

    @Override
    public ActionsConfig getActionsConfig() {
        return menuConfig;
    }

    @Override
    public void loadPage(int x, int y, String htmlBody, int popupItem, boolean showDismiss,
                         final boolean showTranslationBtn, final boolean canSearch) {
        // Builds a page-level menu with no article and page layout allowed, with
        // showTranslationBtn passed in the browsingAllowed position.
        buildMenu(null, null, true, showDismiss, showTranslationBtn, x, y, popupItem,
                canSearch, false, false);

    }

    @Override
    public void attachView(View view) {
        // Later list popups open at this view's position instead of the given coordinates.
        anchorView = view;
    }

    @Override
    public void openPageAt(Article article, Issue issue, int x, int y, String htmlBody, int popupItem) {
        // Builds the article menu: the top/bottom bar flag follows whether an article is present,
        // and translation needs an article with a source.
        buildMenu(article, issue, true, false, true, x, y, popupItem, true, article != null,
                article != null && article.getSource() != null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 30001 delivers a picked image to an open comments thread, and request 20004 with
        // a cancelled result drops the queued sign-in retry.
        if (requestCode == 30001 && data != null && data.getData() != null) {
            if (getContentView() instanceof CommentsThreadView) {
                ((CommentsThreadView) getContentView()).attachImage(data.getData());
            }
        } else if (requestCode == 20004 && resultCode == Activity.RESULT_CANCELED) {
            // Dropping the retry and resetting the flag lets destroy dispose the subscription
            // again.
            eventBus.remove(ServicePair.class);
            retryQueued = false;
        }
    }

    @Override
    public void accept(List<Service> services) {

    }

    /**
     * A menu row with its own layout that opens a reactions view for the article, sharing this
     * popup's disposables.
     */
    private class ArticleViewItem extends PopupItem {

        public ArticleViewItem(Article article) {
            super();
            this.type = 0;
            setLayoutRes(ResIdsMain.F0);
            setClickListener(view -> openInReader(article, view));
        }

        private void openInReader(Article article, View view) {
            // Created only for what its constructor does, and the view is not kept.
            new ReactionsView(article, view, disposables, true);
        }
    }
}
