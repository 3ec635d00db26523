/*
 * Drives an issue detail screen. It looks up one title in the catalog by the order's issue code
 * and picks the service and nested publication to show. It then fills the view with the header,
 * supplements, other dates, download state and the read or buy menu action. Loading runs in
 * stages: subscribeToIssues finds the title, loadTopRated fetches its supplements, loadIssueStatus
 * fills the order's flags and loadCachedDates brings the issue dates, each ending with a
 * main-thread view update. In parallel, refreshAccess decides whether the issue may be read, and
 * canRead stays null while that check is pending. State shared by all stages lives in the
 * SectionsModel and its order, and some stages write it from background threads.
 */
package com.evsanor.pressreader.android.issues;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Resource;
import com.evsanor.pressreader.android.core.Frequency;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.autodelivery.AutoDeliveryManager;
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogUpdater;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFiltersKt;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.events.CatalogIssues;
import com.evsanor.pressreader.android.core.events.ServiceEvent;
import com.evsanor.pressreader.android.core.events.ServicePair;
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager;
import com.evsanor.pressreader.android.core.hotzone.model.HotZone;
import com.evsanor.pressreader.android.core.hotzone.model.HotZoneText;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.NewspaperFavorites;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.net.SubscriptionApi;
import com.evsanor.pressreader.android.core.net.issueaccess.IssueAccessStatus;
import com.evsanor.pressreader.android.core.net.repository.IssueRepository;
import com.evsanor.pressreader.android.core.net.repository.SubscriptionRepository;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.eventbus.RxBus;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.localstore.IssueDateIndex;
import com.evsanor.pressreader.android.mylibrary.LibraryGroup;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.payment.threeds.view.ServiceDialogs;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.catalogsearch.LatestIssuesRepository;
import com.evsanor.pressreader.android.thumbnail.MyLibraryGroupHolder;
import com.evsanor.pressreader.android.thumbnail.NewspaperDownloadProgress;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;


public class IssuePresenter implements IssueListPresenter {
    /**
     * Title text returned by getTitle; it stays empty until onIssuesLoaded stores the string
     * fetched for the chosen service.
     */
    public String serviceName = "";
    /**
     * Public subject that emits the order's service after loadIssueStatus learns its payment
     * state, and only when ServiceDialogs allows a purchase.
     */
    public PublishSubject<Service> serviceSubject = PublishSubject.create();
    private IssueListView view;
    private final SectionsModel state;
    /**
     * Source of the issue-date list; its subject is keyed by the (service, issue code) pair that
     * loadCachedDates and isLoading both build.
     */
    private LatestIssuesRepository sessionStore = new LatestIssuesRepository();
    /**
     * Tri-state read access. Null while refreshAccess is pending, which makes updateMenu show
     * loading and skip the label choice. Otherwise true or false from the access check, false on
     * error, or false in a free build.
     */
    private Boolean canRead = null;
    /**
     * Access status from the last check, kept for the guest rules in updateMenu that look up
     * product skus.
     */
    private IssueAccessStatus supplements = null;
    /**
     * Whether the subscription list for the service was non-empty. combineResults writes it on a
     * computation thread and updateMenu reads it on the main thread; volatile makes that write
     * visible across the threads.
     */
    private volatile Boolean hasOtherIssues = null;
    /**
     * Holds the library controller that resume sets and pause or release clear, plus the index of
     * recently read issues that downloadState consults.
     */
    private IssueDateIndex libraryCallbacks = new IssueDateIndex();
    private final BaseActivity context;
    /**
     * Subscription of the current catalog lookup. reloadIssues disposes it before starting a new
     * one, so only the newest lookup reaches selectIssueAndRefresh.
     */
    private Disposable loadDisposable;
    /**
     * Per-load work: issue flags, the payment check and cached dates. reloadAll and stop clear it,
     * so a new load cancels the previous one.
     */
    private CompositeDisposable loadDisposables = new CompositeDisposable();
    /**
     * Longer-lived work: recently read, top rated, favorites, hot zone and event bus
     * subscriptions. stop clears it and leaves it reusable, while release disposes it for good.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Access check started by refreshAccess; a new check disposes the old one, so a stale result
     * cannot overwrite canRead.
     */
    private Disposable dataDisposable;
    /**
     * Pending favorite write from toggleFavorite, disposed when a newer toggle starts and on stop
     * and release.
     */
    private Disposable favoriteDisposable;
    private final ServiceReachabilityChecker serviceStore;
    private BillingManager purchaseManager;
    private IssueRepository supplementApi;

    private final AnalyticsTracker readingHistory;
    private SubscriptionRepository subscriptionRepository;

    /**
     * Cap on entries in the latest-issues section. A list cannot reach Integer.MAX_VALUE entries,
     * so every date other than the selected one is listed.
     */
    private static int maxLatestIssues = Integer.MAX_VALUE;
    /**
     * Set in the constructor and registered with the network provider only in subscribeEvents.
     */
    private HotZoneManager.HotZoneObserver hotzoneListener;

    /**
     * Reports whether this build is not the free app, not whether the user holds a subscription.
     * The access check and the read or buy labels run only when it is true.
     */
    private boolean hasSubscription() {
        return !AppContainer.peekInstance().getCoreServices().getOemBuildParams().isFreeApp();
    }

    /**
     * Callback handed to the library controller in updateLibraryGroup. It forwards the library
     * group to the view's download progress. On refresh it clears state.downloading, so updateMenu
     * stops forcing the Downloading state.
     */
    private MyLibraryGroupHolder libraryListener = new MyLibraryGroupHolder() {
        @Override
        public void refreshState() {
            state.downloading = false;
            updateMenu();
            view.getDownloadProgress().refreshState();
        }

        @Override
        public LibraryGroup getMyLibraryGroupItem() {
            // The view is null after release, and this guard keeps late calls from reaching it.
            if (view == null) return null;
            return view.getDownloadProgress().getMyLibraryGroupItem();
        }

        @Override
        public void setMylibraryGroup(LibraryGroup mylibraryGroup) {
            view.getDownloadProgress().setMylibraryGroup(mylibraryGroup);
        }
    };

    /**
     * Wires dependencies, then attachView runs a first refreshView with whatever the state holds,
     * before any loading. The recently read index and the first catalog lookup from initialLoad
     * then start side by side. Event bus and hot zone listening begin only when subscribeEvents is
     * called.
     */
    public IssuePresenter(BaseActivity context, IssueListView view, SectionsModel state,
                          SubscriptionRepository subscriptionRepository, BillingManager purchaseManager,
                          IssueRepository supplementApi) {
        this.context = context;
        this.state = state;
        this.subscriptionRepository = subscriptionRepository;
        serviceStore = AppContainer.peekInstance().getSubscriptionsProvider();
        readingHistory = AppContainer.peekInstance().getPermissionsAdapter();

        // initialLoad's readiness check reads this list, and resume later compares it with the
        // account's services to detect changes.
        state.services = serviceStore.getServices();
        this.purchaseManager = purchaseManager;
        this.supplementApi = supplementApi;

        attachView(view);
        // Assigned after attachView; only subscribeEvents uses it.
        hotzoneListener = (pair) -> onHotzoneChanged(pair);

        disposables.add(loadRecentlyRead());
        initialLoad();
    }

    /**
     * Progress shows at once. Issues load now only when every service is ready; otherwise a
     * CatalogIssues event triggers the load later.
     */
    private void initialLoad() {
        view.showProgress();

        if (!isAnyServiceNotReady()) {
            reloadIssues();
        }
    }

    private void reloadIssues() {
        // Disposing first keeps an older, slower lookup from overwriting state after a newer one
        // has started.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loadDisposable = subscribeToIssues();
    }

    /**
     * An offline fixed service or an offline order service counts as restricted. updateMenu then
     * keeps the read label and skips the None download override.
     */
    private boolean isRestricted() {
        return (state.service != null && state.service.isOffline()) ||
                (state.order.getService() != null && state.order.getService().isOffline());
    }

    private Disposable subscribeToIssues() {
        // Clears the previous selection so nothing reads a stale issue while the lookup runs.
        // favoriteServices gets a fresh list that IssueOrderHelper.chooseService receives later.
        state.issueDates = null;
        state.currentIssue = null;

        state.favoriteServices = new LinkedList<>();

        // With no issue code there is nothing to look up. An already completed Disposable is
        // returned so reloadIssues still has something to dispose, and the progress shown by
        // initialLoad stays up.
        if (TextUtils.isEmpty(state.order.getIssueCode())) {
            return Completable.complete().subscribe();
        }

        // Filter for every newspaper with this cid, limited to the fixed service when one is set,
        // with countries filled.
        NewspaperFilter criteria = NewspaperFiltersKt.createAllFilter();
        if (state.service != null) {
            criteria.setService(state.service);
        }
        criteria.setFillCountries(true);
        criteria.setCid(state.order.getIssueCode());

        // onIssuesLoaded runs inside doOnSuccess on the io scheduler, so its blocking calls stay
        // off the main thread. ignoreElement then drops the list, and only completion reaches
        // selectIssueAndRefresh on the main thread.
        return AppContainer.peekInstance().getCatalogMetaProvider().observeNewspapers(criteria)
                .doOnSuccess(issues -> {
                    onIssuesLoaded(criteria, issues);
                })
                .subscribeOn(Schedulers.io()).ignoreElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::selectIssueAndRefresh);
    }

    private void onIssuesLoaded(NewspaperFilter criteria, List<Publication> issues) {
        // Blocks on the io thread for the string shown as the title. The account's current service
        // is used when no fixed service is set.
        serviceName = (String) ServiceContentClient.fetchThumbnailUrl(
                state.service == null ? AppContainer.peekInstance().getAccount().getCurrentService() : state.service).blockingGet();

        // The first match is the issue. An empty result leaves currentIssue null, which
        // selectIssueAndRefresh turns into close().
        state.currentIssue = issues.isEmpty() ? null : issues.get(0);
        if (state.currentIssue != null) {
            state.latestIssue = state.currentIssue;
            // When no date is chosen yet, the found issue's own date becomes the order's date.
            // setCurrentIssue starts an access check only if the order already has a service.
            if (state.order.getIssueDate() == null && state.latestIssue.issueDate != null)
                setCurrentIssue(new IssueDateInfo(state.latestIssue));

            // For a supplement whose parent differs, the same filter is changed in place to the
            // parent cid and queried again. latestIssue becomes the parent, or null if none is
            // found, while currentIssue stays the supplement.
            if (state.currentIssue.hasDifferentParent()) {
                criteria.setCid(state.currentIssue.getParentCid());

                List<Publication> parents = AppContainer.peekInstance().getCatalogMetaProvider().queryList(criteria);
                state.latestIssue = parents.isEmpty() ? null : parents.get(0);
            }

            // Receives the issue, the fixed service, the fresh favoriteServices list and the
            // order. selectIssueAndRefresh then needs the order to hold a service, otherwise it
            // closes.
            IssueOrderHelper.chooseService(state.currentIssue, state.service, state.favoriteServices, state.order);
        }
    }

    private void selectIssueAndRefresh() {
        // With no issue or no chosen service nothing can be shown, so the issue list is shown
        // instead.
        if (state.currentIssue == null || state.order.getService() == null) {
            close();
            return;
        }

        state.favorite = false;

        // Compares the publication id with the service id. When they differ, a nested publication
        // whose id equals the service id replaces currentIssue; if none matches, the top
        // publication stays.
        if (state.currentIssue.getId() != state.order.getService().getId() && state.currentIssue.getNestedPublications() != null) {
            for (Publication nested : state.currentIssue.getNestedPublications()) {
                if (nested.getId() == state.order.getService().getId()) {
                    state.currentIssue = nested;
                    break;
                }
            }
        }

        // Reports the opened title to the analytics tracker once per completed lookup.
        readingHistory.openBrowse(context, state.currentIssue);

        // requestRefresh runs first and sets canRead to null, so the updateMenu inside refreshView
        // shows loading. Top-rated supplements load last, once latestIssue and currentIssue are
        // settled.
        requestRefresh();

        refreshView();

        view.hideProgress();

        // onTopRated then chains into reloadAll, which ends by loading the issue dates.
        disposables.add(loadTopRated());
    }

    private Disposable loadTopRated() {
        // Filter for the children of latestIssue, which is the parent when the current issue is a
        // supplement, optionally limited to the fixed service and requested sorted by rate.
        NewspaperFilter criteria = NewspaperFiltersKt.createAllFilter();
        criteria.setParentItem(state.latestIssue);
        if (state.service != null) {
            criteria.setService(state.service);
        }
        criteria.setFillCountries(true);
        criteria.setSort(NewspaperFilter.SortOrder.Rate);

        // The list is also sorted by rate on the io thread, highest first, because the comparator
        // compares rhs with lhs. For example, rates 3, 7, 5 come out as 7, 5, 3.
        return AppContainer.peekInstance().getCatalogMetaProvider().observeNewspapers(criteria)
                .doOnSuccess(publications -> Collections.sort(publications, (lhs, rhs) -> Integer.valueOf(rhs.getRate()).compareTo(lhs.getRate()))).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTopRated);
    }

    /**
     * state.issues must be set before updateSupplementsVisibility and buildSupplementGroups read
     * it. reloadAll then recomputes the order's flags from this same list.
     */
    private void onTopRated(List<Publication> items) {
        state.issues = items;
        updateSupplementsVisibility();
        buildSupplementGroups(false);
        reloadAll();
    }

    private void requestRefresh() {
        refreshWithCallback(null);
    }

    /**
     * In a free build no check runs; canRead is set to false directly, without a menu update.
     * Otherwise the check runs only once the order has a service, so an earlier call leaves
     * canRead unchanged.
     */
    private void refreshWithCallback(Runnable runnable) {
        if (hasSubscription()) {
            IssueOrderHelper.OrderState order = state.order;
            if (order != null && order.getService() != null) {
                refreshAccess(runnable);
            }
        } else {
            canRead = false;
        }
    }

    private void refreshAccess(Runnable runnable) {
        // Only one access check runs at a time. The older one is disposed before canRead is reset
        // to null and the menu shows loading.
        if (dataDisposable != null) {
            dataDisposable.dispose();
            dataDisposable = null;
        }

        canRead = null;
        updateMenu();

        // Combines two sources. The first is the access status chain: fetch, guest sku check, then
        // a billing filter of the skus. The second is the user's subscriptions for the service.
        // Both start on the computation scheduler, so the blocking calls inside run there. The
        // Boolean result reaches onAccessReady on the main thread, and an error from either side
        // goes to onError.
        dataDisposable = Single.zip(
                Single.<IssueAccessStatus>create(emitter -> { fetchSupplements(emitter); })
                        .flatMap(status -> verifySupplements(status))
                        .flatMap(status -> loadSupplementTitles(status)),
                subscriptionRepository.getSubscriptions(state.order.getService(), false),
                (status, subscriptions) -> combineResults(status, subscriptions)
        ).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAccessReady(runnable, result), error -> onError(error));
    }

    /**
     * Runs on the computation thread and stores both inputs for updateMenu; only the access flag
     * is returned. For example, granted access with an empty subscription list gives canRead true
     * and hasOtherIssues false.
     */
    private Boolean combineResults(IssueAccessStatus status, List subscriptions) {
        hasOtherIssues = !subscriptions.isEmpty();
        supplements = status;

        return status.isAccessGranted();
    }

    private SingleSource<IssueAccessStatus> loadSupplementTitles(IssueAccessStatus status) {
        // With skus present, billing is asked which of them it can offer, and the status keeps
        // only those. With none, the status passes through unchanged and billing is not called.
        if (!status.getSkus().isEmpty()) {
            return purchaseManager
                    .getAvailableSkus(status.getSkus())
                    .map(skus -> status.retainVerifiedProducts(skus));
        } else {
            return Single.just(status);
        }
    }

    /**
     * For guests only, the order's currency code is cleared when billing reports that sku
     * unavailable, so updateMenu no longer counts it. Without service info there is no sku to check.
     */
    private SingleSource<IssueAccessStatus> verifySupplements(IssueAccessStatus status) {
        String sku = state.order.getServiceInfo() == null ? null : state.order.getServiceInfo().getCurrencyCode();
        // The billing check blocks; it runs on the computation thread that refreshAccess
        // subscribes on, not on the main thread.
        if (!AppContainer.peekInstance().getAccount().isAuthorized()
                && sku != null && !(Boolean) purchaseManager.checkSkuAvailable(sku).blockingGet()) {
            state.order.getServiceInfo().setCurrencyCode(null);
        }

        // The status passes on untouched; only the order's service info may have changed.
        return Single.just(status);
    }

    private void emitServiceIfAllowed(Service service, Boolean isPaymentDeclined) {
        // ServiceDialogs decides from the service and the payment-declined flag whether to emit.
        if (ServiceDialogs.INSTANCE.canPurchase(service, isPaymentDeclined)) {
            serviceSubject.onNext(service);
        }
    }

    private void fetchSupplements(SingleEmitter<IssueAccessStatus> observer) {
        // A missing or offline service gets a denied status with no skus, so loadSupplementTitles
        // skips billing. Otherwise the call blocks and needs the order's issue date to be set.
        if (state.order.getService() == null || state.order.getService().isOffline()) {
            observer.onSuccess(new IssueAccessStatus(false, new ArrayList<>()));
        } else {
            observer.onSuccess(
                    (IssueAccessStatus) supplementApi.getIssueAccessStatus(state.order.getIssueCode(), state.order.getIssueDate().date, state.order.getService()).blockingGet());
        }
    }

    private void onAccessReady(Runnable runnable, Boolean value) {
        // canRead must be set before updateMenu reads it. The optional runnable runs only on this
        // success path, never after onError.
        canRead = value;
        updateMenu();

        if (runnable != null) {
            runnable.run();
        }
    }

    private void queueDownload(Publication publication, Date issueDate, Service service) {
        // Needs the library controller that resume installs; downloadCurrentIssue checks for it
        // before calling.
        libraryCallbacks.getLibrary().openNewspaper(publication, issueDate, service);
    }

    private void loadCachedDates() {
        // Clearing drops subjects left from earlier keys. loadFirstPage starts the fetch for the
        // same (service, issue code) key that isLoading builds, and each Resource update goes to
        // onDataLoaded.
        sessionStore.clear();
        kotlin.Pair<Service, String> sectionsData = new kotlin.Pair<>
                (state.order.getService(), state.order.getIssueCode());
        Observable<Resource<List<Publication>>> sectionsSource = sessionStore.obtainLatestIssuesSubject(sectionsData);
        sessionStore.loadFirstPage(sectionsData, null);
        loadDisposables.add(sectionsSource
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDataLoaded));
    }

    private void onError(Throwable error) {
        // A failed check is shown as no access rather than as a loading state that never ends.
        canRead = false;
        updateMenu();
    }

    private void updateMenu() {
        // Progress starts out visible; only the Downloading case below hides it.
        view.setProgressVisible(true);

        // Ready, Downloading and Cloud all count as downloaded. In that case the plain read label
        // shows and the action is disabled.
        NewspaperDownloadProgress.ProgressState progress = downloadState();
        String key;

        String titleString;
        boolean isDownloaded = false;
        boolean isListenEnabled = false;
        if (progress == NewspaperDownloadProgress.ProgressState.Ready || progress == NewspaperDownloadProgress.ProgressState.Downloading
                || progress == NewspaperDownloadProgress.ProgressState.Cloud) {
            isDownloaded = true;
        }

        IssueAccessState serviceInfo = state.order.getServiceInfo();
        if (serviceInfo != null) {
            // A positive duration on the service info marks listening as enabled, which keeps the
            // buy labels and the action off.
            isListenEnabled = serviceInfo.getDuration() > 0;
        }

        if (hasSubscription()) {
            if (isDownloaded) {
                view.setLoading(false);
                titleString = context.getString(StringRes.menu_issue_read);
                key = "menu_issue_read";
                view.setMenuItem(titleString, key);
                view.setActionEnabled(false);
            } else {
                // While canRead is null only the loading state is shown, and the label keeps its
                // previous value.
                updateProgress();
                if (canRead != null) {
                    // isAvailable starts from whether the user has other subscriptions for the
                    // service. Guests also count as available when the access status lists the
                    // order's sku.
                    boolean isAvailable = hasOtherIssues != null ? hasOtherIssues : false;
                    boolean isLoggedIn = AppContainer.peekInstance().getAccount().isAuthorized();
                    if (!isLoggedIn)
                        isAvailable = isAvailable ||
                                ((serviceInfo != null) && (supplements != null) && supplements.findSku(serviceInfo.getCurrencyCode()) != null);
                    int id = StringRes.menu_issue_read;
                    // A denied, online, non-listening issue picks a label. If available with no
                    // active products on the service info, it shows subscribe; if available with
                    // active products, open with premium; if not available, buy this issue. Every
                    // other case shows read. For example, canRead false, hasOtherIssues true and
                    // empty active products give subscribe_to_read.
                    if (!canRead && !isRestricted() && !isListenEnabled) {
                        if (isAvailable) {
                            if (serviceInfo == null || serviceInfo.getActiveProducts().isEmpty()) {
                                id = StringRes.subscribe_to_read;
                                key = "subscribe_to_read";
                            } else {
                                id = StringRes.menu_issue_open_with_premium;
                                key = "menu_issue_open_with_premium";
                            }
                        } else {
                            id = StringRes.order_buy_this_issue;
                            key = "order_buy_this_issue";
                        }
                    } else {
                        key = "menu_issue_read";
                    }

                    String sku = serviceInfo == null ? null : serviceInfo.getCurrencyCode();
                    // For guests, availability is recomputed for the action. It holds if it was
                    // already true and the access status has an in-app product for the sku, or if
                    // some product is flagged and there is more than one sku. For example, two
                    // skus with one flagged make it true even when the first test fails.
                    if (!isLoggedIn)
                        isAvailable = (isAvailable && supplements != null && supplements.hasIapProduct(sku)) ||
                                (supplements != null && supplements.hasAnyProductFlagged() && supplements.getSkus().size() > 1);
                    titleString = context.getString(id);
                    view.setMenuItem(titleString, key);
                    // Guests lose the action entirely when it is available but there is no sku to
                    // buy; for signed-in users the visibility is left unchanged.
                    if (!isLoggedIn) view.setActionVisibility(isAvailable && sku == null ? View.GONE : View.VISIBLE);
                    // Enabled only when reading is denied, a product or subscription is available
                    // and listening is off.
                    view.setActionEnabled(!canRead && isAvailable && !isListenEnabled);
                }
            }
        } else {
            // Free build: always the read label, with the action disabled.
            titleString = context.getString(StringRes.menu_issue_read);
            view.setMenuItem(titleString, "menu_issue_read");
            view.setActionEnabled(false);
        }

        // When state.downloading is set, Downloading wins until libraryListener clears the flag.
        // Otherwise a denied, online, non-listening issue that is not downloaded shows no download
        // state.
        if (state.downloading)
            progress = NewspaperDownloadProgress.ProgressState.Downloading;
        else if (!isDownloaded && canRead != null && !canRead && !isRestricted() && !isListenEnabled)
            progress = NewspaperDownloadProgress.ProgressState.None;


        switch (progress) {
            case Downloading:
                MyLibraryItem item = null;
                LibraryGroup libraryGroup = view.getDownloadProgress().getMyLibraryGroupItem();
                if (libraryGroup != null) item = libraryGroup.item;
                // Operator precedence groups this test as: no item, or an item with neither a PDF
                // nor progress while shouldUseMobileData is false. Only then is the downloading
                // label set and the spinner hidden; other Downloading cases keep the label chosen
                // earlier.
                if (item == null || (!item.isPdfAvailable() && !item.isInProgress()) &&
                        !NetworkMonitor.shouldUseMobileData()) {
                    // The plain label shows when there is no group or item, the item cannot
                    // download now, or progress is zero or below. Otherwise the percentage is
                    // appended; for example, progress 42 appends " (42%)".
                    if (libraryGroup == null || (item = libraryGroup.item) == null || item != null && !item.canDownloadNow(true) || libraryGroup.item.getProgressValue() <= 0)
                        view.setMenuItem(context.getString(StringRes.btn_downloading), "btn_downloading");
                    else
                        view.setMenuItem(context.getString(StringRes.btn_downloading) + " (" +
                                String.valueOf(libraryGroup.item.getProgressValue() + "%") + ")", "btn_downloading");
                    view.setProgressVisible(false);
                    break;
                }
        }

        view.setDownloadState(progress);
    }

    private void updateHeader(boolean updateDates) {
        // The schedule text comes from the current issue's schedule2 and is formatted only when
        // that is present. The date strip is shown only when the order has a concrete date.
        Frequency scheduleCode = state.currentIssue != null ? state.currentIssue.getSchedule2() : null;

        if (state.order.getIssueDate() != null && state.order.getIssueDate().date != null) {
            String scheduleDescription = "";
            if (scheduleCode != null) {
                scheduleDescription = String.format(context.getResources().getString(StringRes.issue_schedule_format), scheduleCode.toString(context));
            }

            // onDateSelected passes its isFromOutside flag here as updateDates; the other callers
            // pass false.
            view.showDateIssues(state.order.getIssueDate().date, state.issueDates, state.flag, scheduleDescription, updateDates);
        }

        view.bindIssue(state.currentIssue, state.order.getIssueDate());
        view.notifyDataChanged();

        // After the header is bound, the dependent controls are redrawn from the same updated
        // order.
        updateDownloadButton();
        updateMenu();

        updateServicesPicker();
    }

    private void updateHotzone() {
        // Hidden unless all of these hold: the order has a service, hot zone text has arrived, the
        // service is trial eligible or offline, and the network provider's state is active with
        // notifications enabled.
        if (state.order.getService() == null || (state.hotzoneText == null ||
                !state.order.getService().isTrialEligible() && !state.order.getService().isOffline()) ||
                !AppContainer.peekInstance().getNetworkProvider().getState().isActive() ||
                !AppContainer.peekInstance().getNetworkProvider().getState().notificationEnabled) {
            view.setHotzoneVisibility(View.GONE);
        } else {
            view.showHotzoneContainer();
            view.setHotzoneText(state.hotzoneText);
            view.setHotzoneVisibility(View.VISIBLE);
        }
    }

    public boolean isPaidContent() {
        // Starts true unless the fixed service is offline; an order service, when set, overrides
        // that. For example, an offline fixed service with an online order service gives true.
        boolean hasPaidService = (state.service == null || !state.service.isOffline());

        hasPaidService = state.order == null || state.order.getService() == null ? hasPaidService : !state.order.getService().isOffline();

        return (hasPaidService);
    }

    private void updateDownloadButton() {
        boolean hasAccess = false;

        // The download button is considered only when the network provider state is inactive and
        // the current issue is not free.
        if (!AppContainer.peekInstance().getNetworkProvider().getState().isActive() &&
                state.currentIssue != null && !state.currentIssue.isFree()) {
            Service service = state.order.getService();
            boolean hasSubscription = service != null && !state.order.getService().isOffline() && state.order.getService().isDeviceAccount();
            // Duration counts only for service info that is not available, is premium and has a
            // duration below the catalog threshold.
            boolean hasAvailableDuration = state.order.getServiceInfo() != null &&
                    !state.order.getServiceInfo().isAvailable() && state.order.getServiceInfo().getPremium() &&
                    (state.order.getServiceInfo().getDuration() <
                            AppContainer.peekInstance().getCoreServices().getCatalogSettings().getOrderDurationThreshold());
            hasAccess = hasAvailableDuration;

            // Without promo service info, access is cleared here. An online device-account service
            // with a qualifying duration but no subscription gets a hint instead. So the button
            // shows only for promo service info that passes the duration test.
            if (state.order.getServiceInfo() == null || !state.order.getServiceInfo().getPromo()) {
                if (hasSubscription && hasAvailableDuration && !state.order.getServiceInfo().getSubscribed()) {
                    view.showMessage(StringRes.download_access_hint);
                }
                hasAccess = false;
            }
        }

        if (hasAccess) {
            view.showAccessInfo(state.order.getServiceInfo());
        }
        view.setDownloadButtonVisibility(hasAccess ? View.VISIBLE : View.GONE);
    }

    private void updateRadio() {
        boolean isFavorite = state.favorite;
        // For a current issue on paid content, the issue's stored flag shows now, and an async
        // fetch of favorite cids for the service corrects it in onFavoritesLoaded. Otherwise
        // state.favorite shows, which each lookup resets to false.
        if (state.currentIssue != null && isPaidContent()) {
            disposables.add(new NewspaperFavorites()
                    .getFavoriteCids(state.order.getService(), null).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onFavoritesLoaded));

            isFavorite = state.currentIssue.isFavorite();
        }
        view.setFavorite(isFavorite);

        view.setShareEnabled(isPaidContent());

        // Radio needs an online order service and a current issue that supports it.
        boolean radioEnabled = (state.order.getService() != null && !state.order.getService().isOffline());
        if (!radioEnabled || state.currentIssue == null || !state.currentIssue.isRadioSupported())
            radioEnabled = false;
        view.setRadioEnabled(radioEnabled);
    }

    private void updateProgress() {
        // Loading shows exactly while the access check is pending.
        view.setLoading(canRead == null);
    }

    /**
     * The two-argument signature also receives errors; a null rating leaves the state as it was.
     */
    private void onRatingLoaded(IssueAccessState rating, Throwable error) {
        if (rating != null) {
            state.order.setServiceInfo(rating);
            updateDownloadButton();
            updateMenu();
        }
    }

    private Publication issueFromDate(IssueDateInfo date) {
        // Copies the current issue and sets issueDate, issueVersion and expungeVersion from one
        // entry's date, version and schedule. Each latest-issues entry thus shares the title's
        // data but has its own date; currentIssue must be set.
        Publication clone = (Publication) state.currentIssue.clone();

        clone.issueDate = date.date;
        clone.issueVersion = date.version;
        clone.expungeVersion = date.schedule;

        return clone;
    }

    private Disposable loadRecentlyRead() {
        // Recently read filter, limited to the DAO's column set. The result feeds the index that
        // downloadState uses to report Cloud.
        NewspaperFilter criteria = NewspaperFiltersKt.createRecentlyReadFilter();
        criteria.setColumns(NewspaperDao.COLUMNS);

        return AppContainer.peekInstance().getCatalogMetaProvider().observeNewspapers(criteria)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRecentlyRead);
    }

    private void onRecentlyRead(List<Publication> items) {
        libraryCallbacks.indexIssues(items);
    }

    private void finishLoad() {
        // Runs after the dates arrive and also after a load error. The pending-download flag is
        // cleared first, so the download fires at most once. It starts only when the order has a
        // date and the library has no item for that cid and date.
        buildSupplementGroups(false);

        view.showEmpty();

        if (state.pendingDownload) {
            state.pendingDownload = false;
            if (state.order.getIssueDate() != null && state.order.getIssueDate().date != null &&
                    (AppContainer.peekInstance().getLibrary().findByCidAndDate(state.order.getIssueCode(), state.order.getIssueDate().date) == null)) {
                requestDownload(2, false, false);
            }
        }
    }

    private void reloadServices() {
        // An empty list leaves no service to show from, so the issue list is shown. Otherwise the
        // service choices are cleared and the load restarts, again waiting for catalog readiness.
        state.services = AppContainer.peekInstance().getSubscriptionsProvider().getServices();

        if (state.services.isEmpty()) {
            close();
            return;
        }

        state.service = null;
        state.order.setService(null);

        initialLoad();
    }

    private void onDataLoaded(Resource resource) {
        // Loading updates are ignored, and the progress stays up.
        if (resource instanceof Resource.Loading) {
            return;
        }

        view.hideProgress();

        List data = (List) resource.getData();
        // A success with data turns each publication into a date entry. A failure with no data
        // shows the error dialog. A failure that still carries data, or a success with none, only
        // hides progress.
        if (data != null && data.size() != 0) {
            if (resource instanceof Resource.Success) {
                List<IssueDateInfo> dates = new ArrayList<>();
                for (Publication issue : (List<Publication>) data) {
                    dates.add(new IssueDateInfo(issue));
                }

                // The first entry becomes the order's date only if none was chosen yet.
                if (state.order.getIssueDate() == null && !dates.isEmpty()) {
                    setCurrentIssue(dates.get(0));
                }

                view.setSingleIssueChecked(state.order.isSingleIssue());
                view.setOpenedChecked(state.order.isOpened());
                // Both the single-issue and the favorite checkboxes mirror isSingleIssue here.
                view.setFavoriteChecked(state.order.isSingleIssue());

                // Dates and flag must be stored before updateHeader and finishLoad build the date
                // strip and the latest-issues section from them.
                state.issueDates = dates;
                state.flag = resource.getFlag();

                updateHeader(false);
                finishLoad();
            }
        } else if (resource instanceof Resource.Failure) {
            showErrorDialog();
        }
    }

    private void onEventRefresh(ServiceEvent event) {
        requestRefresh();
    }

    private void onFavoritesLoaded(List<String> cids) {
        // Needs currentIssue to be set. The loaded flag is written back into the issue, so later
        // updateRadio calls show it at once.
        boolean isFavorite = cids.contains(state.currentIssue.getCid());
        state.currentIssue.setFavorite(isFavorite);
        view.setFavorite(isFavorite);
    }

    private void updateServicesPicker() {
        final List<Service> favoriteServices = state.favoriteServices;
        // The picker appears only with two or more candidate services and no fixed service.
        if (favoriteServices == null || favoriteServices.size() <= 1 || state.service != null) {
            view.hideServices();
        } else {
            view.showServices(state.favoriteServices, state.order.getService());
        }
    }

    private void reloadAll() {
        // clear cancels the previous flags, payment and date loads, and the container stays usable
        // for the new ones.
        loadDisposables.clear();
        loadIssueStatus();
    }

    private void loadIssueStatus() {
        // The flags are computed on a computation thread, and only after they finish does
        // onLoadComplete load the dates. This way finishLoad sees the order's opened flag. The
        // payment check runs alongside and may emit the service on serviceSubject.
        loadDisposables.add(Completable.fromAction(this::updateIssueFlags)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadComplete));

        Service service = state.order.getService();
        loadDisposables.add(SubscriptionApi.hasPaymentDeclined(service)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((isPaymentDeclined) -> {
                    emitServiceIfAllowed(service, isPaymentDeclined);
                }));
    }

    private void onLoadComplete() {
        loadCachedDates();
    }

    private void updateIssueFlags() {
        // Runs off the main thread. Missing service info is taken from the service's payment
        // method, or fetched when there is none. Needs an order service, a current issue and a
        // non-null state.issues.
        if (state.order.getServiceInfo() == null) {
            if (state.order.getService().getPaymentMethod() == null) {
                state.order.setServiceInfo(SubscriptionApi.fetchSubscriptionStatus(state.order.getService()));
            } else {
                state.order.setServiceInfo(state.order.getService().getPaymentMethod());
            }
        }

        // Single-issue means an auto-delivery subscription exists for this cid on the service.
        state.order.setSingleIssue(AutoDeliveryManager.findSubscription(state.order.getIssueCode(), state.order.getService()) != null);

        // Opened is recomputed only for a top-level issue with supplements. It becomes true when
        // every supplement has its own subscription, and the loop stops at the first one without.
        // For example, supplements A, B, C with B lacking one end false after B, and C is not
        // checked. Otherwise the earlier value stays.
        if (!state.currentIssue.hasDifferentParent() && !state.issues.isEmpty()) {
            state.order.setOpened(true);

            for (Publication issue : state.issues) {
                state.order.setOpened(state.order.isOpened() &&
                        (AutoDeliveryManager.findSubscription(issue.getCid(), state.order.getService()) != null));
                if (!state.order.isOpened()) {
                    break;
                }
            }
        }
    }
    /**
     * Subscribes to hot zone updates and event bus notifications.
     */
    public void subscribeEvents() {
        // Hot zone changes arrive through hotzoneListener. CatalogIssues retries a load that
        // waited for catalog readiness, and IssueSelectedEvent refreshes access and retries the
        // download. ServiceEvent refreshes access and ServicePair reloads the service list. Every
        // handler runs on the main thread.
        disposables.add(AppContainer.peekInstance().getNetworkProvider().subscribe(hotzoneListener));
        disposables.add(RxBus.getInstance().ofType(CatalogIssues.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRefreshEvent));

        disposables.add(RxBus.getInstance().ofType(IssueOrderHelper.IssueSelectedEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIssueUpdated));

        disposables.add(RxBus.getInstance().ofType(ServiceEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEventRefresh));

        disposables.add(RxBus.getInstance().ofType(ServicePair.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onServiceUpdated));
    }

    /**
     * Stops hot zone updates and clears the active subscriptions.
     */
    public void stop() {
        // Unlike release, the containers are cleared rather than disposed, so subscribeEvents and
        // later loads can add to them again. dataDisposable and loadDisposable are not touched
        // here.
        AppContainer.peekInstance().getNetworkProvider().disposeSubscriptions();
        sessionStore.clear();
        disposables.clear();
        loadDisposables.clear();
        if (favoriteDisposable != null) {
            favoriteDisposable.dispose();
        }
        view.hideProgress();
    }

    public void refreshIssues() {
        reloadIssues();
    }

    public void attachView(IssueListView view) {
        // setPresenter links the view back, then refreshView draws the current state at once.
        this.view = view;
        view.setPresenter(this);
        refreshView();
    }

    @Override
    public boolean isLoading() {
        kotlin.Pair<Service, String> sectionsKey = new kotlin.Pair<>
                (state.order.getService(), state.order.getIssueCode());
        // True while the date store still holds a subject for the current (service, issue code)
        // pair.
        return sessionStore.getSubject(sectionsKey) != null;
    }

    @Override
    public void onIssueSelected(Publication issue) {
        state.currentIssue = issue;
        // The same cid means another date of the current title, matched against the known dates. A
        // different cid switches the title: issue code and date come from the chosen issue, the
        // dates are dropped, and reloadAll fetches the new title's flags and dates.
        if (issue.getCid().equals(state.order.getIssueCode())) {
            selectIssueByDate(state.currentIssue.issueDate);
        } else {
            readingHistory.openBrowse(context, issue);

            state.order.setIssueCode(state.currentIssue.getCid());
            setCurrentIssue(new IssueDateInfo(state.currentIssue));

            state.issueDates = null;

            refreshView();

            reloadAll();
        }
        view.refreshContent();
    }

    @Override
    public void onServiceSelected(Service service) {
        // Only an actual change acts, and it needs a current order service. The choice is saved
        // per issue code under the Order-PreferService- prefix, then the hot zone, flags, dates
        // and access are refreshed.
        if (state.order.getService().getId() != service.getId()) {
            state.order.setService(service);
            AppContainer.peekInstance().getUserProvider().getPreferences().edit()
                    .putLong("Order-PreferService-" + state.order.getIssueCode(), service.getId()).apply();
            updateHotzone();
            reloadAll();
            requestRefresh();
        }
    }

    private void selectIssueByDate(Date date) {
        // Prefers the loaded entry for that date, which carries a version and schedule; otherwise
        // a bare entry is built from the date.
        if (state.issueDates != null) {
            for (IssueDateInfo dateInfo : state.issueDates) {
                if (dateInfo.date.equals(date)) {
                    onDateSelected(dateInfo, true);
                    return;
                }
            }
        }

        IssueDateInfo issueDate = new IssueDateInfo(date);

        onDateSelected(issueDate, true);
    }

    private void refreshView() {
        // Full redraw. updateHeader also runs updateMenu, which then runs again near the end.
        updateLibraryGroup();

        if (state.currentIssue != null) {
            view.showPublicationHeader(state.currentIssue,
                    state.service != null ? state.service.isOffline() : serviceStore.hasReachableOfflineService());

            view.setSchedule(Publication.isDailyOrEmpty(state.currentIssue.getSchedule()));
        }

        view.showIssues(state.currentIssue, state.sections, false, libraryCallbacks);

        updateHotzone();
        view.setSingleIssueChecked(state.order.isSingleIssue());
        updateSupplementsVisibility();

        updateHeader(false);

        updateMenu();

        updateRadio();
    }

    protected void updateSupplementsVisibility() {
        view.setProgress(View.GONE);
        // The control is hidden first and shown only when there are supplements and the current
        // issue is its own parent; the opened checkbox is synced at the same time.
        if (state.issues != null && !state.issues.isEmpty() && !state.currentIssue.hasDifferentParent()) {
            view.setProgress(View.VISIBLE);
            view.setOpenedChecked(state.order.isOpened());
        }
    }

    private void buildSupplementGroups(boolean animateNext) {
        // Rebuilt from scratch on each call. A section is added only when non-empty, supplements
        // first.
        state.sections = new ArrayList<>();

        if (state.issues != null && !state.issues.isEmpty()) {
            SectionsModel.Section section = new SectionsModel.Section(SectionsModel.Section.SectionType.Supplements);
            HashSet<String> ids = new HashSet<>();

            // When the current issue is a supplement, its parent leads the section and names it;
            // otherwise the section gets the generic title.
            if (state.latestIssue.getCid().equals(state.currentIssue.getCid())) {
                section.title = context.getString(StringRes.supplements);
            } else {
                section.issues.add(state.latestIssue);
                section.title = state.latestIssue.getTitle();
                ids.add(state.latestIssue.getCid());
            }
            // Skips the current issue and duplicate cids. For example, current C, parent P and
            // issues C, S1, P, S1 give the section P, S1.
            for (Publication issue : state.issues) {
                if (!issue.getCid().equals(state.currentIssue.getCid()) && !ids.contains(issue.getCid())) {
                    section.issues.add(issue);
                    ids.add(issue.getCid());
                }
            }

            if (!section.issues.isEmpty()) {
                state.sections.add(section);
            }
        }

        // Needs the dates and a selected date. Every date except the selected one becomes a clone
        // of the current issue for that date.
        if (state.issueDates != null && !state.issueDates.isEmpty() && state.order.getIssueDate() != null) {
            SectionsModel.Section section = new SectionsModel.Section(SectionsModel.Section.SectionType.LatestIssues);
            section.title = context.getString(StringRes.latest_issues);

            for (int i = 0; i < state.issueDates.size(); i++) {
                if (section.issues.size() >= maxLatestIssues) {
                    break;
                }
                IssueDateInfo date = state.issueDates.get(i);
                if (date.date.equals(state.order.getIssueDate().date)) {
                    continue;
                }

                section.issues.add(issueFromDate(date));
            }

            if (!section.issues.isEmpty()) {
                state.sections.add(section);
            }
        }

        view.showIssues(state.currentIssue, state.sections, animateNext, libraryCallbacks);
    }

    @Override
    public void requestDownload(int source, boolean force, final boolean notifyUser) {
        // Does nothing without a current issue, an issue code and a concrete date, or while paused
        // with no library controller.
        if (state.currentIssue == null || TextUtils.isEmpty(state.order.getIssueCode()) ||
                state.order.getIssueDate() == null || state.order.getIssueDate().date == null) {
            return;
        }

        if (libraryCallbacks.getLibrary() == null) {
            return;
        }

        // The library handles the click with the source code, the force flag, the order's opened
        // flag and whether to notify. The progress view and the menu then reflect the new library
        // state.
        libraryCallbacks.getLibrary().onThumbnailClick(null,
                state.currentIssue, state.order.getIssueDate().date, state.order.getService(), source, force, state.order.isOpened(), notifyUser);
        view.getDownloadProgress().refreshState();
        updateMenu();
    }

    private void updateLibraryGroup() {
        // Needs an issue code and a date. The library lookup result, possibly null, is wrapped and
        // handed to the view and to the controller, which reports back through libraryListener.
        if (state.order.getIssueDate() == null || TextUtils.isEmpty(state.order.getIssueCode()))
            return;
        LibraryGroup g = new LibraryGroup(AppContainer.peekInstance().getLibrary().findByCidAndDate(state.order.getIssueCode(), state.order.getIssueDate().date));
        view.getDownloadProgress().setMylibraryGroup(g);
        if (libraryCallbacks.getLibrary() != null) {
            libraryCallbacks.getLibrary().updateThumbnail(g, libraryListener);
        }
    }

    private int indexOfIssue(IssueDateInfo date) {
        // Returns -1 when no dates are loaded or the entry is not among them; the match relies on
        // IssueDateInfo equality.
        return state.issueDates != null ? state.issueDates.indexOf(date) : -1;
    }

    @Override
    public void onDateSelected(IssueDateInfo date, boolean isFromOutside) {
        // setCurrentIssue comes first, so the access check and the header use the new date. The
        // sections are then rebuilt animated, and the list index goes to analytics.
        setCurrentIssue(date);
        updateLibraryGroup();

        updateHeader(isFromOutside);

        buildSupplementGroups(true);

        readingHistory.trackPageIndex(indexOfIssue(date));
    }

    private void setCurrentIssue(IssueDateInfo date) {
        // Access is refreshed only once a service is chosen; before that, selectIssueAndRefresh
        // triggers it.
        state.order.setIssueDate(date);
        if (state.order.getService() != null) {
            requestRefresh();
        }
    }

    @Override
    public void selectPrevious() {
        // Moves one entry toward the start of the list, and currentIssue becomes a clone for the
        // new date. At the first entry, or when the selected date is not in the list, nothing
        // changes.
        if (state.issueDates != null && !state.issueDates.isEmpty()) {
            for (int i = 0; i < state.issueDates.size(); i++) {
                if (state.issueDates.get(i).equals(state.order.getIssueDate())) {
                    // selects previous date
                    if (i - 1 >= 0) {
                        IssueDateInfo previousDate = state.issueDates.get(i - 1);
                        state.currentIssue = issueFromDate(previousDate);
                        onDateSelected(previousDate, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void selectNext() {
        // Mirror of selectPrevious toward the end of the list; at the last entry nothing changes.
        if (state.issueDates != null && !state.issueDates.isEmpty()) {
            for (int i = 0; i < state.issueDates.size(); i++) {
                if (state.issueDates.get(i).equals(state.order.getIssueDate())) {
                    // selects next date
                    if (i + 1 < state.issueDates.size()) {
                        IssueDateInfo nextDate = state.issueDates.get(i + 1);
                        state.currentIssue = issueFromDate(nextDate);
                        onDateSelected(nextDate, true);
                        return;
                    }
                }
            }
        }
    }

    private void onRefreshEvent(CatalogIssues issues) {
        reloadIfNotReady();
    }

    private void reloadIfNotReady() {
        // Loads only when every catalog is ready; each later CatalogIssues event checks again.
        if (!isAnyServiceNotReady()) {
            reloadIssues();
        }
    }

    /**
     * True when any service has no catalog updater, has an empty catalog or is updating. An empty
     * service list gives false, so the issues load at once.
     */
    private boolean isAnyServiceNotReady() {
        for (Service service : state.services) {
            CatalogUpdater updater = CatalogRegistry.getCatalog(service);
            if (updater == null || updater.isCatalogEmpty() || updater.isUpdating()) {
                return true;
            }
        }

        return false;
    }

    private void showErrorDialog() {
        view.hideProgress();
        // Both buttons share this flag, so only the first click acts.
        final MutableRef<Boolean> handled = new MutableRef<>(Boolean.FALSE);
        DialogInterface.OnClickListener onRetryClick = (dialog, which) -> onRetryClick(handled, dialog, which);
        DialogInterface.OnClickListener onCancelClick = (dialog, which) -> onCancelClick(handled, dialog, which);

        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(StringRes.error)
                .setMessage(StringRes.error_load_issues)
                .setPositiveButton(StringRes.btn_retry, onRetryClick)
                .setNegativeButton(StringRes.btn_cancel, onCancelClick)
                .show();

        // The load finishes at once while the dialog is up, so the groups and any pending download
        // proceed with what is already loaded.
        finishLoad();
    }

    private void onRetryClick(MutableRef<Boolean> handled, DialogInterface dialog, int which) {
        if (handled.value) {
            return;
        }

        handled.value = true;
        dialog.dismiss();
        // Retry reruns the flags and dates, not the catalog lookup.
        reloadAll();
    }

    private void onCancelClick(MutableRef<Boolean> handled, DialogInterface dialog, int which) {
        if (handled.value) {
            return;
        }

        handled.value = true;
        dialog.dismiss();
        // Cancel shows the issue list; the view may already be null after release.
        if (view != null) {
            view.setIssueListVisibility(View.VISIBLE);
        }
    }

    private void onIssueUpdated(IssueOrderHelper.IssueSelectedEvent event) {
        // Only events for this screen's issue code act. The download retry waits until the access
        // check succeeds, and in a free build or without a service it never runs.
        if (state.order.getIssueCode().equals(event.issueCode)) {
            refreshWithCallback(() -> {
                retryDownload();
            });
        }
    }

    private void retryDownload() {
        // A value of 3 is what downloadCurrentIssue stores; it is reset to -1 and the same
        // download is queued again. Any other value starts a regular download with user
        // notification.
        if (state.pendingAction == 3) {
            state.pendingAction = -1;
            queueDownload(state.currentIssue, state.order.getIssueDate().date, state.order.getService());
        } else {
            requestDownload(2, false, true);
        }
    }

    protected NewspaperDownloadProgress.ProgressState downloadState() {
        // Checked in three steps. While not opened, the order's own library item decides: a
        // downloading item maps to Ready, an in-progress item to Cloud, anything else to
        // Downloading. A missing or processing item still gives Cloud when the recently read index
        // has the issue.
        if (state.order.getIssueDate() != null && !state.order.isOpened()) {
            MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(state.order.getIssueCode(), state.order.getIssueDate().date);
            if (item != null && !item.isProcessing()) {
                if (item.isDownloading()) {
                    return NewspaperDownloadProgress.ProgressState.Ready;
                } else {
                    return item.isInProgress() ? NewspaperDownloadProgress.ProgressState.Cloud : NewspaperDownloadProgress.ProgressState.Downloading;
                }
            } else {
                if (libraryCallbacks.containsIssue(state.order.getIssueCode(), state.order.getIssueDate().date)) {
                    return NewspaperDownloadProgress.ProgressState.Cloud;
                }
            }
        }

        // While opened, any listed issue without a date, or without a settled library item, gives
        // None.
        if (state.order.isOpened()) {
            for (SectionsModel.Section section : state.sections) {
                for (Publication issue : section.issues) {
                    if (issue.issueDate == null) {
                        return NewspaperDownloadProgress.ProgressState.None;
                    } else {
                        MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(issue.getCid(), issue.issueDate);
                        if (item == null || item.isProcessing()) {
                            return NewspaperDownloadProgress.ProgressState.None;
                        }
                    }
                }
            }
        }

        // Then the order's own item decides as above, and with no item the state is None.
        if (state.order.getIssueDate() != null) {
            MyLibraryItem item = AppContainer.peekInstance().getLibrary().findByCidAndDate(state.order.getIssueCode(), state.order.getIssueDate().date);
            if (item != null && !item.isProcessing()) {
                if (item.isDownloading()) {
                    return NewspaperDownloadProgress.ProgressState.Ready;
                } else {
                    return item.isInProgress() ? NewspaperDownloadProgress.ProgressState.Cloud : NewspaperDownloadProgress.ProgressState.Downloading;
                }
            }
        }

        return NewspaperDownloadProgress.ProgressState.None;
    }

    @Override
    public void setBookmarked(final boolean bookmarked) {
        // Set first so the menu reflects it at once. Only a single-issue order is written to auto
        // delivery; otherwise the change stays local.
        state.order.setOpened(bookmarked);

        updateMenu();

        if (state.order.isSingleIssue()) {
            view.showProgress();

            AutoDeliveryManager.ResultCallback callback = new AutoDeliveryManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(String message) {
                    // On failure the flag flips back, and both checkboxes and the menu are redrawn
                    // before the message.
                    state.order.setOpened(!bookmarked);
                    if (view != null) {
                        view.setSingleIssueChecked(state.order.isSingleIssue());
                        view.setOpenedChecked(state.order.isOpened());
                        view.hideProgress();

                        updateMenu();

                        view.showErrorMessage(StringRes.error, message);
                    }
                }
            };

            AutoDeliveryManager.deleteAndRefresh(state.order.getIssueCode(), !state.order.isOpened(), true, state.order.isOpened(), state.order.getService(), callback);
        }
    }

    @Override
    public void setOffline(final boolean isOffline) {
        view.showProgress();

        // Applied at once and reported to analytics; the callback restores it on error.
        state.order.setSingleIssue(isOffline);

        Publication issue = state.currentIssue;
        if (issue != null) {
            readingHistory.trackCatalogItem(issue, isOffline);
        }

        AutoDeliveryManager.ResultCallback callback = new AutoDeliveryManager.ResultCallback() {
            @Override
            public void onSuccess() {
                if (view != null) {
                    view.hideProgress();
                    // On success the favorite checkbox is synced to the new value, and turning it
                    // off also clears the opened checkbox.
                    view.setFavoriteChecked(isOffline);
                    if (!isOffline) {
                        view.setOpenedChecked(false);
                    }
                }
            }

            @Override
            public void onError(String message) {
                state.order.setSingleIssue(!isOffline);
                if (view != null) {
                    view.hideProgress();
                    view.setSingleIssueChecked(!isOffline);
                    view.showErrorMessage(StringRes.error, message);
                }
            }
        };
        AutoDeliveryManager.deleteAndRefresh(state.order.getIssueCode(), state.order.isOpened(), state.order.isSingleIssue(), state.order.isOpened(), state.order.getService(), callback);
    }

    @Override
    public void downloadCurrentIssue() {
        if (state.order.getIssueDate() == null || state.order.getIssueDate().date == null ||
                state.currentIssue == null || TextUtils.isEmpty(state.order.getIssueCode())) {
            return;
        }

        if (libraryCallbacks.getLibrary() == null) {
            return;
        }

        // Marks the request so that a later IssueSelectedEvent for this issue queues the same
        // download again through retryDownload.
        state.pendingAction = 3;

        queueDownload(state.currentIssue, state.order.getIssueDate().date, state.order.getService());
    }

    @Override
    public void close() {
        // Shows the issue list; nothing here finishes the screen.
        view.setIssueListVisibility(View.VISIBLE);
    }

    /**
     * Toggles the favorite flag of the current issue
     */
    @Override
    public void toggleFavorite() {
        // An unfinished earlier write is cancelled, so only the latest state is sent. The flag
        // flips in memory and in the view first, then is saved on a computation thread.
        if (favoriteDisposable != null) {
            favoriteDisposable.dispose();
        }

        Publication issue = state.currentIssue;
        if (issue != null) {
            issue.setFavorite(!issue.isFavorite());
            view.setFavorite(issue.isFavorite());

            favoriteDisposable = new NewspaperFavorites()
                    .setFavoriteByCid(state.order.getService(), issue.getCid(), issue.isFavorite()).subscribeOn(Schedulers.computation()).subscribe();
        }
    }

    /**
     * Force reload issue
     */
    @Override
    public void reloadIssue() {
        // Same source code as the other download calls, with force set and no user notification.
        requestDownload(2, true, false);
    }

    @Override
    public String getTitle() {
        // Empty until onIssuesLoaded has run.
        return serviceName;
    }

    public void release() {
        // Full teardown: the library controller, the catalog and access subscriptions, the
        // long-lived work and any pending favorite write are disposed. The view is then cleared
        // and dropped. disposables is disposed rather than cleared, so anything added later is
        // disposed at once.
        if (libraryCallbacks.getLibrary() != null) {
            libraryCallbacks.getLibrary().dispose();
            libraryCallbacks.setLibrary(null);
        }
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        if (dataDisposable != null) {
            dataDisposable.dispose();
            dataDisposable = null;
        }
        disposables.dispose();
        if (favoriteDisposable != null) {
            favoriteDisposable.dispose();
            favoriteDisposable = null;
        }
        view.clear();
        view = null;
    }

    public void pause() {
        // While paused there is no library controller, so download requests return early and
        // updateLibraryGroup skips the thumbnail update.
        if (libraryCallbacks.getLibrary() != null) {
            libraryCallbacks.getLibrary().dispose();
            libraryCallbacks.setLibrary(null);
        }
    }

    public void resume() {
        // A fresh controller is made on each resume. Its refresh redraws the library group and the
        // menu, and reloads access info when the service info has a positive duration.
        libraryCallbacks.setLibrary(new MyLibraryController(context) {
            @Override
            protected void refresh(boolean isEmpty) {
                updateLibraryGroup();
                updateMenu();
                if ((state.order.getServiceInfo() != null) && (state.order.getServiceInfo().getDuration() > 0))
                    loadAccessInfo();
            }
        });

        // Reloads services when the account's service set has changed or the fixed service is no
        // longer among the account's services.
        if (!AppContainer.peekInstance().getAccount().hasSameServices(state.services) ||
                (state.service != null && !AppContainer.peekInstance().getAccount().getAllServices().contains(state.service))) {
            reloadServices();
        }

        // Then redraws the menu, radio and download progress for state that may have changed while
        // paused.
        updateMenu();

        updateRadio();

        view.getDownloadProgress().refreshState();
        updateLibraryGroup();
    }

    private void onServiceUpdated(ServicePair pair) {
        reloadServices();
    }

    private void loadAccessInfo() {
        disposables.add(SubscriptionApi.getSubscriptionStatusSingle(state.order.getService())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRatingLoaded));
    }

    private void onHotzoneChanged(Pair<HotZone, Boolean> zones) {
        // The service comes from selectService with null. Text is fetched only for a
        // trial-eligible service and an active zone with notifications on; fetch errors are
        // ignored, and the old text stays.
        Service service = serviceStore.selectService(null);
        if (service != null && service.isTrialEligible() &&
                zones.first.isActive() && zones.first.notificationEnabled) {
            disposables.add(AppContainer.peekInstance().getNetworkProvider().fetchHotzoneInfoAsync(service, zones.first.hotZoneId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHotzone, throwable -> { }));
        }
    }

    private void onHotzone(HotZoneText zone) {
        // Stored so that later updateHotzone calls, such as on a service change, show it too.
        state.hotzoneText = zone;
        updateHotzone();
    }
}
