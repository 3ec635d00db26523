/*
 * Fans out analytics, reader and permission events from one object to a list of AnalyticsTracker
 * instances, so callers hold a single dispatcher instead of each tracker. The list is filled first
 * from the constructor set and can grow later through addTracker; nothing removes entries. Most
 * methods forward to every tracker, while methods of Reloadable, PermissionHandler and
 * ReaderCallbacks first filter the list by type, so a tracker that lacks that interface skips
 * those events. Each event reaches the trackers one after another, in list order, on the calling
 * thread.
 */
package com.evsanor.pressreader.android.core.analytics

import android.app.Activity
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.PageMediaItem.MediaType2
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

/**
 * Forwards every analytics event to all registered trackers; events of the
 * optional interfaces go only to the trackers that implement them.
 */
class TrackerDispatcher constructor(registeredTrackers: Set<AnalyticsTracker>) :
    AnalyticsTracker,
    Reloadable,
    PermissionHandler,
    ReaderCallbacks {

    /**
     * List order is delivery order: the constructor set's iteration order first, then addTracker
     * calls in sequence. A list keeps duplicates, so a tracker added twice gets every event twice.
     */
    private val trackers = mutableListOf<AnalyticsTracker>()

    init {
        // Copies the set's entries into this list, so later additions to or removals from the
        // passed set are not seen here.
        trackers.addAll(registeredTrackers)
    }

    /**
     * Returns the Boolean from MutableList.add, which for this list is true even when the tracker
     * is already present. Don't call it from inside a tracker callback reached through a plain
     * forEach: those loops walk the live list, and its iterator throws
     * ConcurrentModificationException when the list changes mid-loop.
     */
    fun addTracker(tracker: AnalyticsTracker) = trackers.add(tracker)

    /**
     * reset is callable on every AnalyticsTracker, so every tracker gets it. By contrast, reload
     * further down reaches only trackers that implement Reloadable.
     */
    override fun reset() {
        trackers.forEach { it.reset() }
    }

    /**
     * filterIsInstance builds a new list holding only the trackers that also implement
     * ReaderCallbacks, then forwards to those. For example, with tracker A (plain) and tracker B
     * (ReaderCallbacks), setLocked reaches only B, while setNotificationsEnabled below reaches
     * both. Because the filtered list is a copy, these typed methods iterate a snapshot rather
     * than the live list.
     */
    override fun setLocked(locked: Boolean) {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.setLocked(locked) }
    }

    /**
     * The dispatcher keeps no enabled flag of its own. Each tracker decides what the setting
     * means, and every other event is still forwarded whatever value was last set.
     */
    override fun setNotificationsEnabled(enabled: Boolean) {
        trackers.forEach { it.setNotificationsEnabled(enabled) }
    }

    override fun setAnalyticsEnabled(enabled: Boolean) {
        trackers.forEach { it.setAnalyticsEnabled(enabled) }
    }

    override fun openHome(context: Activity) {
        trackers.forEach { it.openHome(context) }
    }

    override fun openProfile(context: Activity) {
        trackers.forEach { it.openProfile(context) }
    }

    override fun openSettings(context: Activity) {
        trackers.forEach { it.openSettings(context) }
    }

    override fun openLibrary(context: Activity) {
        trackers.forEach { it.openLibrary(context) }
    }

    override fun openStore(context: Activity) {
        trackers.forEach { it.openStore(context) }
    }

    /**
     * screenName and screenClass pass through unchanged; no tracker's result feeds into what the
     * next tracker receives.
     */
    override fun openScreen(context: Activity, screenName: String, screenClass: AnalyticsTracker.Screen) {
        trackers.forEach { it.openScreen(context, screenName, screenClass) }
    }

    override fun openIssue(context: Activity, newspaper: MyLibraryItem) {
        trackers.forEach { it.openIssue(context, newspaper) }
    }

    override fun openLibraryItem(context: Activity, newspaper: MyLibraryItem) {
        trackers.forEach { it.openLibraryItem(context, newspaper) }
    }

    override fun openArticle(context: Activity, article: Article) {
        trackers.forEach { it.openArticle(context, article) }
    }

    override fun viewArticle(context: Activity, article: Article) {
        trackers.forEach { it.viewArticle(context, article) }
    }

    override fun openCatalog(context: Activity, newspaper: Publication) {
        trackers.forEach { it.openCatalog(context, newspaper) }
    }

    override fun trackSearchActivated(context: Activity, term: String) {
        trackers.forEach { it.trackSearchActivated(context, term) }
    }

    override fun openOnboarding(context: Activity) {
        trackers.forEach { it.openOnboarding(context) }
    }

    override fun openBrowse(context: Activity, newspaper: Publication) {
        trackers.forEach { it.openBrowse(context, newspaper) }
    }

    override fun openHelp(context: Activity) {
        trackers.forEach { it.openHelp(context) }
    }

    override fun openSearch(context: Activity, searchQuery: String) {
        trackers.forEach { it.openSearch(context, searchQuery) }
    }

    override fun openPurchase(context: Activity, productId: String) {
        trackers.forEach { it.openPurchase(context, productId) }
    }

    override fun openLink(context: Activity, name: String, url: String) {
        trackers.forEach { it.openLink(context, name, url) }
    }

    /**
     * Like setLocked, setNightMode, setSoundEnabled and setZoomEnabled reach only trackers that
     * implement ReaderCallbacks.
     */
    override fun setNightMode(enabled: Boolean) {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.setNightMode(enabled) }
    }

    override fun setSoundEnabled(enabled: Boolean) {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.setSoundEnabled(enabled) }
    }

    override fun setZoomEnabled(enabled: Boolean) {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.setZoomEnabled(enabled) }
    }

    override fun openAccount(context: Activity) {
        trackers.forEach { it.openAccount(context) }
    }

    override fun onOpen() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onOpen() }
    }

    override fun onClose() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onClose() }
    }

    /**
     * index and userAction are passed on as given. No range check happens here, so any bounds rule
     * belongs to the receiving tracker.
     */
    override fun onPageSelected(index: Int, userAction: Boolean) {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onPageSelected(index, userAction) }
    }

    /**
     * If a tracker throws, forEach stops there, trackers later in the list miss the event, and the
     * exception propagates to the caller. The same holds for every forwarding method in this
     * class.
     */
    override fun trackLogin(type: String, userId: String) {
        trackers.forEach { it.trackLogin(type, userId) }
    }

    override fun trackStart() {
        trackers.forEach { it.trackStart() }
    }

    override fun trackAppOpen() {
        trackers.forEach { it.trackAppOpen() }
    }

    override fun trackStop() {
        trackers.forEach { it.trackStop() }
    }

    override fun trackScreen(screenName: String) {
        trackers.forEach { it.trackScreen(screenName) }
    }

    override fun trackLogout() {
        trackers.forEach { it.trackLogout() }
    }

    override fun trackAppClose() {
        trackers.forEach { it.trackAppClose() }
    }

    override fun trackNotification(action: String) {
        trackers.forEach { it.trackNotification(action) }
    }

    override fun trackPermission(
        allowed: Boolean,
        permissionType: String,
        place: String,
        eventSource: AnalyticsTracker.EventSource
    ) {
        // All four arguments, including eventSource, go unchanged to every tracker; only the typed
        // permission methods further down are filtered to PermissionHandler.
        trackers.forEach { it.trackPermission(allowed, permissionType, place, eventSource) }
    }

    override fun trackPageIndex(pageIndex: Int) {
        trackers.forEach { it.trackPageIndex(pageIndex) }
    }

    override fun trackMove(
        slideType: String,
        moveDirection: String,
        currentPublication: Article,
        sourcePublication: Article?,
        hasNext: Boolean
    ) {
        // sourcePublication may be null and is passed on as null, so each tracker must handle a
        // move that has no source article.
        trackers.forEach {
            it.trackMove(
                slideType,
                moveDirection,
                currentPublication,
                sourcePublication,
                hasNext
            )
        }
    }

    override fun trackCatalogView(argsNewspaper: Publication) {
        trackers.forEach { it.trackCatalogView(argsNewspaper) }
    }

    override fun trackContentView(newspaper: Article, viewType: String) {
        trackers.forEach { it.trackContentView(newspaper, viewType) }
    }

    override fun trackToggle(action: String, finalEnabled: Boolean) {
        trackers.forEach { it.trackToggle(action, finalEnabled) }
    }

    /**
     * The nullable item is forwarded as is, and the same applies to trackDownload and
     * trackItemSelected; no null filtering happens here.
     */
    override fun trackFavorite(newspaper: MyLibraryItem?) {
        trackers.forEach { it.trackFavorite(newspaper) }
    }

    override fun trackEvent(cid: String, eventName: String) {
        trackers.forEach { it.trackEvent(cid, eventName) }
    }

    override fun trackDownload(newspaper: MyLibraryItem?) {
        trackers.forEach { it.trackDownload(newspaper) }
    }

    override fun trackLibraryItem(newspaper: MyLibraryItem) {
        trackers.forEach { it.trackLibraryItem(newspaper) }
    }

    override fun trackItemSelected(item: MyLibraryItem?) {
        trackers.forEach { it.trackItemSelected(item) }
    }

    override fun trackItemOpened(item: MyLibraryItem) {
        trackers.forEach { it.trackItemOpened(item) }
    }

    override fun trackContentAction(contentId: String, contentName: String) {
        trackers.forEach { it.trackContentAction(contentId, contentName) }
    }

    override fun trackPageAction(type: MediaType2, action: String, issueDate: String, issueSlug: String, pageNumber: String) {
        trackers.forEach { it.trackPageAction(type, action, issueDate, issueSlug, pageNumber) }
    }

    override fun onAccountTextClicked() {
        trackers.forEach { it.onAccountTextClicked() }
    }

    override fun trackCatalogItem(newspaper: Publication, userAction: Boolean) {
        trackers.forEach { it.trackCatalogItem(newspaper, userAction) }
    }

    override fun trackFeatureAction(card: AnalyticsTracker.Feature, action: AnalyticsTracker.PromptAction, actionPlace: AnalyticsTracker.Tab) {
        trackers.forEach { it.trackFeatureAction(card, action, actionPlace) }
    }

    override fun trackPermissionPrompt(action: AnalyticsTracker.PermissionResult) {
        trackers.forEach { it.trackPermissionPrompt(action) }
    }

    override fun trackPurchaseStart() {
        trackers.forEach { it.trackPurchaseStart() }
    }

    override fun trackPurchaseType(type: AnalyticsTracker.PurchaseType) {
        trackers.forEach { it.trackPurchaseType(type) }
    }

    /**
     * newspaper is nullable here and in trackRefund, so trackers must cope with a purchase or a
     * refund that has no Publication.
     */
    override fun trackPurchase(item: AnalyticsTracker.PurchaseItem, newspaper: Publication?) {
        trackers.forEach { it.trackPurchase(item, newspaper) }
    }

    override fun trackCatalogAdd(newspaper: Publication) {
        trackers.forEach { it.trackCatalogAdd(newspaper) }
    }

    override fun trackCatalogOpen(newspaper: Publication?) {
        trackers.forEach { it.trackCatalogOpen(newspaper) }
    }

    override fun trackRefund(item: AnalyticsTracker.PurchaseItem, publication: Publication?) {
        trackers.forEach { it.trackRefund(item, publication) }
    }

    /**
     * amount and currency are passed exactly as given; nothing is rounded, converted or checked
     * here.
     */
    override fun trackRevenue(amount: Double, currency: String) {
        trackers.forEach { it.trackRevenue(amount, currency) }
    }

    override fun trackContentShare(shareType: AnalyticsTracker.ContentType, entryPoint: String) {
        trackers.forEach { it.trackContentShare(shareType, entryPoint) }
    }

    /**
     * Only Reloadable trackers are reloaded, whereas flush and refresh just below go to every
     * tracker.
     */
    override fun reload() {
        trackers.filterIsInstance(Reloadable::class.java).forEach { it.reload() }
    }

    /**
     * The call is forwarded to each tracker in list order; the dispatcher holds no events of its
     * own to flush.
     */
    override fun flush() {
        trackers.forEach { it.flush() }
    }

    override fun refresh() {
        trackers.forEach { it.refresh() }
    }

    override fun trackService(methodName: String, service: Service) {
        trackers.forEach { it.trackService(methodName, service) }
    }

    override fun trackSearch(searchPhrase: String) {
        trackers.forEach { it.trackSearch(searchPhrase) }
    }

    override fun trackSessionEnd() {
        trackers.forEach { it.trackSessionEnd() }
    }

    override fun trackError() {
        trackers.forEach { it.trackError() }
    }

    override fun trackTransaction(publicationName: String, issueDate: String, prodName: String, transactionID: String) {
        trackers.forEach { it.trackTransaction(publicationName, issueDate, prodName, transactionID) }
    }

    override fun trackSource(sourceName: String, issueDate: String, eventSource: AnalyticsTracker.EventSource) {
        trackers.forEach { it.trackSource(sourceName, issueDate, eventSource) }
    }

    /**
     * This is not an override, so it can be reached only through a TrackerDispatcher reference,
     * and no tracker ever receives the URL.
     */
    fun onPageUrlLoaded(pageURL: String) {
        // Intentionally does nothing.
    }

    /**
     * Goes only to trackers that implement PermissionHandler; if none do, the call has no effect.
     * Each handler receives the same requestCode, so more than one may act on a single request.
     */
    override fun requestPermission(activity: Activity, requestCode: Int, title: String) {
        trackers.filterIsInstance(PermissionHandler::class.java)
            .forEach { it.requestPermission(activity, requestCode, title) }
    }

    override fun onPause() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onPause() }
    }

    override fun onResume() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onResume() }
    }

    override fun onPrevious() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onPrevious() }
    }

    override fun onNext() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onNext() }
    }

    override fun onRefresh() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onRefresh() }
    }

    override fun onCancel() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onCancel() }
    }

    override fun onDismiss() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onDismiss() }
    }

    /**
     * Mirrors requestPermission: only PermissionHandler trackers see the result, each with the
     * same requestCode and title.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, title: String) {
        trackers.filterIsInstance(PermissionHandler::class.java)
            .forEach { it.onPermissionResult(activity, requestCode, title) }
    }

    /**
     * dismiss reaches every tracker, unlike onDismiss above, which is limited to ReaderCallbacks
     * trackers.
     */
    override fun dismiss() {
        trackers.forEach { it.dismiss() }
    }

    /**
     * Only ReaderCallbacks trackers are notified. The list itself is not cleared, so trackers keep
     * receiving events if the dispatcher is used afterwards.
     */
    override fun onDestroy() {
        trackers.filterIsInstance(ReaderCallbacks::class.java).forEach { it.onDestroy() }
    }

    /**
     * Forwarded to every tracker, like the other open-screen events that take an Activity.
     */
    override fun openCollection(context: Activity, collection: Collection) {
        trackers.forEach { it.openCollection(context, collection) }
    }
}
