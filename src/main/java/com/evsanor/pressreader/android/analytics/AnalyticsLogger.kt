/*
 * Forwards the app's analytics callbacks to the Flurry SDK, which the constructor starts with an
 * API key read from string resources. Each overridden method either has an empty body or makes one
 * FlurryAgent.logEvent call with an event name fixed in that method. Its parameter map is built
 * from the arguments, with numbers and booleans turned into strings. The only state kept is the
 * hot zone manager, whose current state is read at call time by three methods: onPermissionResult,
 * openIssue and requestPermission. Because init runs before any method of an instance can be
 * called, every event logged through it follows that SDK setup.
 */
package com.evsanor.pressreader.android.analytics

import android.app.Activity
import android.content.Context
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker
import com.evsanor.pressreader.android.core.analytics.PermissionHandler
import com.evsanor.pressreader.android.core.analytics.ReaderCallbacks
import com.evsanor.pressreader.android.core.analytics.Reloadable
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection
import com.flurry.android.FlurryAgent

/**
 * All four interfaces are served by this one class. Every call ends in the static FlurryAgent, and
 * nothing here queues, batches or retries an event.
 */
internal class AnalyticsLogger(context: Context, debug: Boolean, sessionId: Int, private val hotzoneController: HotZoneManager)
    : AnalyticsTracker, PermissionHandler, ReaderCallbacks, Reloadable {
    init {
        // debug turns Flurry's own logging on or off, and sessionId is handed over as the log
        // level. build needs the Context both to read the key resource and to start the SDK.
        FlurryAgent.Builder()
            .withLogEnabled(debug)
            .withLogLevel(sessionId)
            .build(context, context.resources.getString(R.string.analytics_api_key))
    }

    override fun trackAppOpen() {

    }

    override fun trackStop() {

    }

    override fun trackSessionEnd() {

    }

    override fun trackScreen(copy: String) {
        // The copy argument is the only parameter and goes through unchanged, so an empty string
        // is logged as an empty value rather than dropped.
        FlurryAgent.logEvent(
            "PR_UI_SubscribeToReadButton",
            mapOf("copy" to copy)
        )
    }

    override fun trackDownload(newspaper: MyLibraryItem?) {

    }

    override fun trackRefund(item: AnalyticsTracker.PurchaseItem, catalogInfo: Publication?) {
        // Catalog fields use safe calls, so a null catalogInfo leaves the three content entries
        // null while the item entries are still filled. The category is sent by its value
        // property.
        FlurryAgent.logEvent(
            "PR_Payment_Options",
            mapOf(
                "item_id" to item.itemId,
                "item_name" to item.itemName,
                "item_category" to item.category.value,
                "content_id" to catalogInfo?.cid,
                "content_name" to catalogInfo?.slugOrCid,
                "content_category" to catalogInfo?.type?.analyticsName
            )
        )
    }

    override fun trackService(method: String, service: Service) {
        FlurryAgent.logEvent(
            "PR_Signed_In",
            mapOf(
                "method" to method,
                "service" to service.name
            )
        )
    }

    override fun trackPurchaseStart() {

    }

    override fun trackPurchase(item: AnalyticsTracker.PurchaseItem, catalog: Publication?) {
        // Price and value are formatted to two decimals in the default locale, so 4.5 becomes
        // "4.50" and 3.999 becomes "4.00". On a device that uses a comma separator, 4.5 is sent as
        // "4,50". Quantity goes through toString, so 2 becomes "2", and the content entries are
        // null when catalog is null.
        FlurryAgent.logEvent(
            "PR_Payment_Selected",
            mapOf(
                "item_id" to item.itemId,
                "item_name" to item.itemName,
                "item_category" to item.category.value,
                "price" to String.format("%.2f", item.price),
                "currency" to item.currency,
                "quantity" to item.quantity.toString(),
                "value" to String.format("%.2f", item.value),
                "content_id" to catalog?.cid,
                "content_name" to catalog?.slugOrCid,
                "content_category" to catalog?.type?.analyticsName
            )
        )
    }

    override fun trackTransaction(issueCid: String, issueDate: String, to: String, from: String) {
        // All four strings are logged exactly as given, with no checks, so blank values reach
        // Flurry as blanks.
        FlurryAgent.logEvent(
            "PR_Translated_Issue",
            mapOf(
                "issue_cid" to issueCid,
                "issue_date" to issueDate,
                "to" to to,
                "from" to from
            )
        )
    }

    override fun trackRevenue(price: Double, currency: String) {
        // Uses the same locale-dependent two-decimal formatting as trackPurchase: 0.99 gives
        // "0.99" and 10.0 gives "10.00". The currency text is not checked or changed.
        FlurryAgent.logEvent(
            "PR_Paid",
            mapOf(
                "price" to String.format("%.2f", price),
                "currency" to currency
            )
        )
    }

    override fun trackContentShare(content: AnalyticsTracker.ContentType, title: String) {
        // content is recorded by its name property. The arguments of trackFeatureAction, by
        // contrast, are sent by their value property.
        FlurryAgent.logEvent(
            "PR_Shared",
            mapOf(
                "content" to content.name,
                "title" to title
            )
        )
    }

    override fun trackCatalogOpen(item: Publication?) {
        // Shares its event name with trackRefund but carries only the three content entries, and a
        // null item makes all three null.
        FlurryAgent.logEvent(
            "PR_Payment_Options",
            mapOf(
                "content_id" to item?.cid,
                "content_name" to item?.slugOrCid,
                "content_category" to item?.type?.analyticsName
            )
        )
    }

    override fun trackFeatureAction(card: AnalyticsTracker.Feature, action: AnalyticsTracker.PromptAction, context: AnalyticsTracker.Tab) {
        // Each argument contributes its value property, so the map always has exactly the keys
        // card, action and context.
        FlurryAgent.logEvent(
            "PR_Banner",
            mapOf(
                "card" to card.value,
                "action" to action.value,
                "context" to context.value
            )
        )
    }

    override fun trackSearch(selection: String) {
        FlurryAgent.logEvent(
            "PR_Main_Menu",
            mapOf("selection" to selection)
        )
    }

    override fun openScreen(context: Activity, term: String, contextName: AnalyticsTracker.Screen) {
        // The Activity argument is not used. Only the term and the screen's value are sent, the
        // latter under the key scope.
        FlurryAgent.logEvent(
            "PR_Search",
            mapOf(
                "term" to term,
                "scope" to contextName.value
            )
        )
    }

    override fun trackCatalogItem(newspaper: Publication, isAdded: Boolean) {
        // The boolean is mapped to a word: true logs "added" and false logs "removed".
        FlurryAgent.logEvent(
            "PR_AutoDownload_Switched",
            mapOf(
                "title" to newspaper.slugOrCid,
                "action" to if (isAdded) "added" else "removed"
            )
        )
    }

    override fun trackStart() {
        FlurryAgent.logEvent("PR_BillingInfo_Added")
    }

    override fun trackNotification(method: String) {
        FlurryAgent.logEvent(
            "PR_Signed_Up",
            mapOf("method" to method)
        )
    }

    override fun trackPurchaseType(type: AnalyticsTracker.PurchaseType) {
    }

    override fun trackMove(navigationType: String, direction: String, article: Article, next: Article?, isEditionComplete: Boolean) {

    }

    override fun trackContentView(article: Article, action: String) {
        // The title is computed by article.buildSlug() on each call, while the action text passes
        // through unchanged.
        FlurryAgent.logEvent(
            "PR_Bookmark_Changed",
            mapOf(
                "title" to article.buildSlug(),
                "action" to action
            )
        )
    }

    override fun trackError() {

    }

    /**
     * Only the publication's slugOrCid is sent, under title; trackCatalogAdd below builds the same
     * map for a different event name.
     */
    override fun trackCatalogView(newspaper: Publication) {
        FlurryAgent.logEvent(
            "PR_Favorite_Added",
            mapOf("title" to newspaper.slugOrCid)
        )
    }

    override fun trackCatalogAdd(newspaper: Publication) {
        FlurryAgent.logEvent(
            "PR_Favorite_Removed",
            mapOf("title" to newspaper.slugOrCid)
        )
    }

    override fun trackPageIndex(index: Int) {
        // The index is stringified under the key age, so 0 is sent as "0" and a negative index
        // keeps its minus sign.
        FlurryAgent.logEvent(
            "PR_Issue_Date_Changed",
            mapOf("age" to index.toString())
        )
    }

    override fun trackSource(to: String, from: String, flowType: AnalyticsTracker.EventSource) {
        // Logs the same to, from and flow_type fields as trackPermission, but without an is_added
        // flag.
        FlurryAgent.logEvent(
            "PR_Auto_Translation_Pair_Remove",
            mapOf(
                "to" to to,
                "from" to from,
                "flow_type" to flowType.value
            )
        )
    }

    override fun trackPermission(isAdded: Boolean, to: String, from: String, flowType: AnalyticsTracker.EventSource) {
        // isAdded becomes "true" or "false" through toString. flowType contributes its value
        // property.
        FlurryAgent.logEvent(
            "PR_Auto_Translation_Pair",
            mapOf(
                "is_added" to isAdded.toString(),
                "to" to to,
                "from" to from,
                "flow_type" to flowType.value
            )
        )
    }

    override fun trackLogout() {
        FlurryAgent.logEvent("PR_Signup_Form")
    }

    override fun trackPermissionPrompt(action: AnalyticsTracker.PermissionResult) {
        FlurryAgent.logEvent(
            "PR_Auto_Translation_Pair_PopUp",
            mapOf("action" to action.value)
        )
    }

    override fun trackLogin(from: String, to: String) {
        FlurryAgent.logEvent(
            "PR_Translate",
            mapOf(
                "from" to from,
                "to" to to
            )
        )
    }

    override fun onPermissionResult(activity: Activity, position: Int, title: String) {
        // The hot zone state is read at call time. A null or empty hotZoneId or industry is
        // replaced by "0", so a missing value and "" are logged the same way. For example,
        // hotZoneId "" with industry "news" gives HotspotID "0" and industry "news". The Activity
        // argument is not used.
        FlurryAgent.logEvent(
            "PR_Sponsor_tap_WelcomeMessage",
            mapOf(
                "Title" to title,
                "ListPosition" to position.toString(),
                "HotspotID" to if (hotzoneController.state.hotZoneId.isNullOrEmpty()) "0" else hotzoneController.state.hotZoneId,
                "industry" to if (hotzoneController.state.industry.isNullOrEmpty()) "0" else hotzoneController.state.industry
            )
        )
    }

    override fun openHelp(context: Activity) {

    }

    override fun openStore(context: Activity) {

    }

    override fun trackAppClose() {
        // Sent with no parameters, so the event carries only its name; openLibrary and openProfile
        // below do the same.
        FlurryAgent.logEvent("PR_All_Payment_Options")
    }

    override fun refresh() {

    }

    override fun openLibrary(context: Activity) {
        FlurryAgent.logEvent("PR_Downloaded")
    }

    override fun openAccount(context: Activity) {

    }

    override fun openProfile(context: Activity) {
        FlurryAgent.logEvent("PR_Accounts")
    }

    override fun openHome(context: Activity) {

    }

    override fun openOnboarding(context: Activity) {

    }

    /**
     * "type" is null when publicationType is null; otherwise it is that value's toString().
     */
    override fun openLibraryItem(context: Activity, newspaper: MyLibraryItem) {
        // The title comes from issueInfo, whereas openIssue uses newspaper.title for documents.
        FlurryAgent.logEvent(
            "PR_Issue_Flow",
            mapOf(
                "title" to newspaper.issueInfo.title,
                "type" to newspaper.publicationType?.toString()
            )
        )
    }

    override fun openSearch(context: Activity, path: String) {
        // path is forwarded as the only parameter.
        FlurryAgent.logEvent(
            "PR_Catalog",
            mapOf("path" to path)
        )
    }

    override fun viewArticle(context: Activity, article: Article) {
            // headline falls back to "" when the article has no lead or the lead's text is null,
            // so that key always holds a non-null string. title carries the author name.
            FlurryAgent.logEvent(
                "PR_Comments",
                mapOf(
                    "title" to article.authorName,
                    "date" to article.dateString,
                    "headline" to (article.lead?.text ?: "")
                )
            )

    }

    override fun openArticle(context: Activity, article: Article) {
        // Builds the same three fields as viewArticle, including the "" headline fallback, under a
        // different event name.
        FlurryAgent.logEvent(
            "PR_Article_Text",
            mapOf(
                "title" to article.authorName,
                "date" to article.dateString,
                "headline" to (article.lead?.text ?: "")
            )
        )
    }

    override fun openIssue(context: Activity, newspaper: MyLibraryItem) {
        val type = newspaper.publicationType
        // Documents are titled with the hotspot name as a prefix
        val title =
            if (type == Publication.PublicationType.Document)
                "${if (hotzoneController.state.hotZoneId.isNullOrEmpty()) "" else hotzoneController.state.hotZoneName}-${newspaper.title}"
            else
                newspaper.issueInfo.title
        // Example for a Document titled "Report": with hotZoneId empty the title is "-Report", and
        // with hotZoneId "7" and hotZoneName "Mall" it is "Mall-Report". The string template would
        // insert a null hotZoneName as "null". Other types use issueInfo.title, and the hotspot
        // fields use the same "0" fallback as onPermissionResult.
        FlurryAgent.logEvent(
            "PR_Replica",
            mapOf(
                "title" to title,
                "type" to newspaper.publicationType?.toString(),
                "hotspotID" to if (hotzoneController.state.hotZoneId.isNullOrEmpty()) "0" else hotzoneController.state.hotZoneId,
                "industry" to if (hotzoneController.state.industry.isNullOrEmpty()) "0" else hotzoneController.state.industry
            )
        )
    }

    override fun openCollection(context: Activity, collection: Collection) {
        // Only the collection's name is sent, under the key label.
        FlurryAgent.logEvent("PR_Bookmarks", mapOf("label" to collection.name))
    }

    override fun openSettings(context: Activity) {
        FlurryAgent.logEvent("PR_Feed_Flow")
    }

    override fun openCatalog(context: Activity, newspaper: Publication) {
        // issueDate is sent as its toString() text, so the date format is whatever that type's
        // toString produces.
        FlurryAgent.logEvent(
            "PR_Listen",
            mapOf(
                "title" to newspaper.slugOrCid,
                "date" to newspaper.issueDate.toString()
            )
        )
    }

    override fun openBrowse(context: Activity, newspaper: Publication) {
        // type uses a safe call, so a publication without a type logs null for that entry, while
        // the title comes from slugOrCid.
        FlurryAgent.logEvent(
            "PR_Issue_Order",
            mapOf(
                "title" to newspaper.slugOrCid,
                "type" to newspaper.type?.toString()
            )
        )
    }

    override fun openPurchase(context: Activity, section: String) {
        // section is passed through as the only parameter; the Activity is not used.
        FlurryAgent.logEvent(
            "PR_Settings",
            mapOf("section" to section)
        )
    }

    override fun openLink(context: Activity, type: String, term: String) {
        FlurryAgent.logEvent(
            "PR_Search_Dropdown_Clicked",
            mapOf(
                "term" to term,
                "type" to type
            )
        )
    }

    override fun trackSearchActivated(context: Activity, term: String) {
        FlurryAgent.logEvent(
            "PR_Search_Activated",
            mapOf("term" to term)
        )
    }

    override fun setAnalyticsEnabled(isEnabled: Boolean) {
        // isEnabled is sent as "true" or "false" under is_on. Nothing here stores the flag or
        // changes Flurry's own collection settings.
        FlurryAgent.logEvent(
            "PR_Auto_Translated_On",
            mapOf("is_on" to isEnabled.toString())
        )
    }

    override fun setNotificationsEnabled(isEnabled: Boolean) {
        // The flag is recorded under result, and again no local state is kept.
        FlurryAgent.logEvent(
            "PR_Account_Delete",
            mapOf("result" to isEnabled.toString())
        )
    }

    override fun setZoomEnabled(isEnabled: Boolean) {
        // This and the next three setters share the all_tab key and differ only in event name, so
        // only the event name tells them apart.
        FlurryAgent.logEvent(
            "PR_Search_Article_Click",
            mapOf("all_tab" to isEnabled.toString())
        )
    }

    override fun setSoundEnabled(isEnabled: Boolean) {
        FlurryAgent.logEvent(
            "PR_Search_Publication_Click",
            mapOf(
                "all_tab" to isEnabled.toString()
            )
        )
    }

    override fun setNightMode(isEnabled: Boolean) {
        FlurryAgent.logEvent(
            "PR_SearchBookClick",
            mapOf("all_tab" to isEnabled.toString())
        )
    }

    override fun setLocked(isEnabled: Boolean) {
        FlurryAgent.logEvent(
            "PR_Search_Interest_Click",
            mapOf("all_tab" to isEnabled.toString())
        )
    }

    override fun reload() {
        // Passes an explicit empty HashMap rather than using the name-only overload, so the event
        // has no parameters.
        FlurryAgent.logEvent(
            "PR_BookLimitMessage",
            HashMap<String, String>()
        )

    }

    override fun reset() {

    }

    /**
     * Each of these callbacks logs one fixed event with no parameters and keeps no state, so
     * calling one twice logs two events.
     */
    override fun onOpen() {
        FlurryAgent.logEvent("PR_SearchBookTabClick")
    }

    override fun onClose() {
        FlurryAgent.logEvent("PR_Search_Article_Tab_Click")
    }

    override fun onPrevious() {
        FlurryAgent.logEvent("PR_Search_History_Term_Click")
    }

    override fun onNext() {
        FlurryAgent.logEvent("PR_Search_Results")
    }

    override fun onDismiss() {
        FlurryAgent.logEvent("PR_Search_Publication_Tab_Click")
    }

    override fun onCancel() {
        FlurryAgent.logEvent("PR_Search_Interest_Tab_Click")
    }

    override fun onRefresh() {
        FlurryAgent.logEvent("PR_Search_Article_SeeAll_Click")
    }

    override fun dismiss() {
        FlurryAgent.logEvent("PR_BillingInfo_Form")
    }

    override fun onDestroy() {
        FlurryAgent.logEvent("PR_SearchBookSeeAllClick")
    }

    override fun flush() {
        FlurryAgent.logEvent("PR_Signin_Form")
    }

    override fun onResume() {
        FlurryAgent.logEvent("PR_Search_Interest_SeeAll_Click")
    }

    override fun onPause() {
        FlurryAgent.logEvent("PR_Search_Publication_SeeAll_Click")
    }

    override fun onPageSelected(count: Int, isTranslated: Boolean) {
        // Both values are stringified, with isTranslated stored under the all_tab key. For
        // example, 12 and true give total_article_count "12" and all_tab "true".
        FlurryAgent.logEvent(
            "PR_Search_Article_Loaded",
            mapOf(
                "total_article_count" to count.toString(),
                "all_tab" to isTranslated.toString()
            )
        )
    }

    override fun requestPermission(activity: Activity, listPosition: Int, title: String) {
        // Builds the same four parameters as onPermissionResult, with listPosition under
        // ListPosition. It applies the same "0" fallback for a null or empty hotspot ID or
        // industry.
        FlurryAgent.logEvent(
            "PR_Sponsor_tap_Carousel",
            mapOf(
                "Title" to title,
                "ListPosition" to listPosition.toString(),
                "HotspotID" to if (hotzoneController.state.hotZoneId.isNullOrEmpty()) "0" else hotzoneController.state.hotZoneId,
                "industry" to if (hotzoneController.state.industry.isNullOrEmpty()) "0" else hotzoneController.state.industry
            )
        )
    }

    override fun trackToggle(permission: String, granted: Boolean) {

    }
}
