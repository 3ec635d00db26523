/*
 * Each callback from the analytics, permission and reader interfaces becomes one Logger.log call
 * under the tag "Analytics". The message is a fixed event name, and some methods add fields taken
 * from their arguments. No method returns a value or keeps state of its own, so nothing here
 * depends on earlier calls or on call order. The only field is the HotZoneManager, and only
 * onPermissionResult and requestPermission read it, to add the current hotspot id and industry.
 */
package com.evsanor.pressreader.android.core.analytics

import android.app.Activity
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.hotspot.HotZoneManager
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

/**
 * Implements three interfaces at once, so one instance can be passed wherever any of them is
 * expected. The HotZoneManager is held only to be queried at log time.
 */
class AnalyticsEventTracker(private val hotzoneController: HotZoneManager) : AnalyticsTracker,
    PermissionHandler, ReaderCallbacks {
    /**
     * The index is written after the label "age=", so index 3 gives "PR_Issue_Date_Changed age=3".
     */
    override fun trackPageIndex(index: Int) {
        Logger.log("Analytics", "PR_Issue_Date_Changed age=$index")
    }

    /**
     * The Activity is not used, and the message is the same on every call.
     */
    override fun openStore(context: Activity) {
        Logger.log("Analytics", "screen_explore_supplement_screen")
    }

    override fun trackSearch(selection: String) {
        Logger.log("Analytics", "PR_Main_Menu $selection")
    }

    override fun trackSessionEnd() {
        Logger.log("Analytics", "PR_TrialSubscriptionStarted")
    }

    override fun trackFeatureAction(
        card: AnalyticsTracker.Feature,
        action: AnalyticsTracker.PromptAction,
        context: AnalyticsTracker.Tab
    ) {
        // Each argument contributes its value property, separated by single spaces after the event
        // name, in the order card, action, context.
        Logger.log("Analytics", "PR_Banner ${card.value} ${action.value} ${context.value}")
    }

    /**
     * The flag is not part of the message, so true and false log the same line.
     */
    override fun setNotificationsEnabled(enabled: Boolean) {
        Logger.log("Analytics", "PR_Account_Delete")
    }

    override fun setAnalyticsEnabled(enabled: Boolean) {
        Logger.log("Analytics", "PR_Auto_Translated_On")
    }

    /**
     * contextName is interpolated directly, so its toString() appears, not a value property as in
     * trackFeatureAction.
     */
    override fun openScreen(context: Activity, term: String, contextName: AnalyticsTracker.Screen) {
        Logger.log("Analytics", "screen_PR_Search $term on $contextName")
    }

    override fun trackAppOpen() {
        Logger.log("Analytics", "PR_SingleIssuePurchased")
    }

    override fun trackAppClose() {
        Logger.log("Analytics", "PR_All_Payment_Options")
    }

    override fun trackLogin(from: String, to: String) {
        // With from "en" and to "fr" the message is "PR_Translate en to fr"; the argument order in
        // the text follows the parameters.
        Logger.log("Analytics", "PR_Translate $from to $to")
    }

    override fun openLibrary(context: Activity) {
        Logger.log("Analytics", "screen_PR_Downloaded")
    }

    override fun viewArticle(context: Activity, article: Article) {
        // The article is identified only by the string buildSlug() returns, placed after a single
        // space.
        Logger.log("Analytics", "screen_PR_Comments ${article.buildSlug()}")
    }

    override fun onOpen() {
        Logger.log("Analytics", "PR_SearchBookTabClick")
    }

    override fun trackNotification(method: String) {
        Logger.log("Analytics", "event_sign_up  method=$method")
    }

    override fun trackToggle(permission: String, status: Boolean) {
        Logger.log("Analytics", "PR_Email_Permission $permission $status")
    }

    override fun trackCatalogItem(newspaper: Publication, status: Boolean) {
        // The status Boolean is printed as "true" or "false" after the publication's slugOrCid.
        Logger.log("Analytics", "PR_AutoDownload_Switched ${newspaper.slugOrCid} $status")
    }

    override fun onClose() {
        Logger.log("Analytics", "PR_Search_Article_Tab_Click")
    }

    override fun onPermissionResult(activity: Activity, index: Int, title: String) {
        // Missing hotspot id or industry is reported as "0"
        val hotspotId = hotzoneController.getState()?.hotZoneId ?: ""
        // The elvis above already turns a null state or a null id into "", so this check maps both
        // that case and a real empty id to "0". For example, a null state gives "0", and an id
        // "abc" passes through unchanged.
        val hId = if (hotspotId.isNullOrEmpty()) "0" else hotspotId

        val currentIndustry = hotzoneController.getState()?.industry ?: ""
        val iNdustry = if (currentIndustry.isNullOrEmpty()) "0" else currentIndustry
        // With title "Daily", index 2, no state, the message is "PR_SponsorPDF_tap_WelcomeMessage
        // for Daily, listPosition=2, hotspotId=0, industry=0 " including the trailing space.
        Logger.log(
            "Analytics",
            "PR_SponsorPDF_tap_WelcomeMessage for $title, listPosition=$index, hotspotId=$hId, industry=$iNdustry "
        )
    }

    /**
     * The item may be null and is not read, so the message does not vary with it.
     */
    override fun trackDownload(newspaper: MyLibraryItem?) {
        Logger.log("Analytics", "trackReplicaPage")
    }

    override fun setNightMode(enabled: Boolean) {
        Logger.log("Analytics", "PR_SearchBookClick $enabled")
    }

    override fun onRefresh() {
        Logger.log("Analytics", "PR_Search_Article_SeeAll_Click")
    }

    override fun trackPurchaseStart() {
        Logger.log("Analytics", "PR_Threshold_30articlesFeed")
    }

    override fun openIssue(context: Activity, newspaper: MyLibraryItem) {
        // The screen name comes entirely from issueInfo.displayName. This method adds only the
        // "screen_PR_Replica " prefix.
        Logger.log("Analytics", "screen_PR_Replica ${newspaper.issueInfo.displayName}")
    }

    override fun openSettings(context: Activity) {
        Logger.log("Analytics", "screen_PR_Feed_Flow")
    }

    override fun trackCatalogView(newspaper: Publication) {
        Logger.log("Analytics", "PR_Favorite_Added ${newspaper.slugOrCid}")
    }

    override fun trackError() {
        Logger.log("Analytics", "PR_PremiumSubscriptionPurchased")
    }

    /**
     * Same hotspot and industry lookup as onPermissionResult, differing only in the event name, so
     * changes to the fallback rule need to be made in both.
     */
    override fun requestPermission(activity: Activity, index: Int, title: String) {
        // Missing hotspot id or industry is reported as "0"
        val hotspotId = hotzoneController.getState()?.hotZoneId ?: ""
        val hId = if (hotspotId.isNullOrEmpty()) "0" else hotspotId

        val currentIndustry = hotzoneController.getState()?.industry ?: ""
        val iNdustry = if (currentIndustry.isNullOrEmpty()) "0" else currentIndustry
        Logger.log(
            "Analytics",
            "PR_SponsorPDF_tap_Carousel for $title, listPosition=$index, hotspotId=$hId, industry=$iNdustry "
        )
    }

    override fun setSoundEnabled(enabled: Boolean) {
        Logger.log("Analytics", "PR_Search_Article_Click $enabled")
    }

    override fun flush() {
        Logger.log("Analytics", "event_PR_Signin_Form")
    }

    override fun trackSearchActivated(context: Activity, term: String) {
        Logger.log("Analytics", "PR_Search_Activated $term")
    }

    override fun onCancel() {
        Logger.log("Analytics", "PR_Search_Interest_Tab_Click")
    }

    override fun trackContentShare(
        content: AnalyticsTracker.ContentType,
        title: String
    ) {
        // content is interpolated directly, so its toString() appears, followed by the title with
        // no separator beyond a space.
        Logger.log("Analytics", "PR_Shared $content $title")
    }

    override fun onNext() {
        Logger.log("Analytics", "PR_Search_Results")
    }

    /**
     * Each of the three fields falls back to its own placeholder. A null publication gives all
     * three placeholders, while a publication with a null type gives only "<NO CONTENT_CATEGORY>".
     */
    override fun trackCatalogOpen(newspaper: Publication?) {
        Logger.log(
            "Analytics",
            "view_item_list ${newspaper?.cid ?: "<NO CONTENT_ID>"} ${
                newspaper?.slugOrCid ?: "<NO CONTENT_NAME>"
            } ${
                newspaper?.type?.analyticsName ?: "<NO CONTENT_CATEGORY>"
            }"
        )
    }

    override fun trackContentView(article: Article, action: String) {
        Logger.log("Analytics", "PR_Bookmark_Changed $action for ${article.buildSlug()}")
    }

    override fun trackPurchase(
        item: AnalyticsTracker.PurchaseItem,
        newspaper: Publication?
    ) {
        // String.format without a Locale uses the default locale, so a price of 4.5 prints as
        // "4.50", or "4,50" where the comma is the decimal mark. The same applies to value.
        Logger.log(
            "Analytics",
            "add_to_cart ${item.itemId} ${item.itemName} ${item.category.value} ${
                String.format(
                    "%.2f",
                    item.price
                )
            } ${item.currency} ${item.quantity} ${String.format("%.2f", item.value)} ${
                newspaper?.cid ?: "<NO CONTENT_ID>"
            } ${
                newspaper?.slugOrCid ?: "<NO CONTENT_NAME>"
            } ${
                newspaper?.type?.analyticsName ?: "<NO CONTENT_CATEGORY>"
            }"
        )
    }

    override fun trackRefund(
        item: AnalyticsTracker.PurchaseItem,
        newspaper: Publication?
    ) {
        // Unlike trackPurchase, price, currency, quantity and value are not logged. Only the
        // item's id, name and category precede the publication fields with the same placeholders.
        Logger.log(
            "Analytics",
            "view_item ${item.itemId} ${item.itemName} ${item.category.value} ${
                newspaper?.cid ?: "<NO CONTENT_ID>"
            } ${
                newspaper?.slugOrCid ?: "<NO CONTENT_NAME>"
            } ${
                newspaper?.type?.analyticsName ?: "<NO CONTENT_CATEGORY>"
            }"
        )
    }

    override fun onPageSelected(
        savedIndex: Int,
        rememberPlace: Boolean
    ) {
        // Both arguments are printed as-is, e.g. savedIndex 5 with rememberPlace false gives
        // "PR_Search_Article_Loaded 5 false".
        Logger.log("Analytics", "PR_Search_Article_Loaded $savedIndex $rememberPlace")
    }

    override fun openAccount(context: Activity) {
        Logger.log("Analytics", "screen_auth_sign_up")
    }

    override fun trackService(method: String, service: Service) {
        // Only the method string is logged, and the Service argument is not read.
        Logger.log("Analytics", "event_login method=$method")
    }

    override fun trackStart() {
        Logger.log("Analytics", "add_payment_info")
    }

    override fun onPrevious() {
        Logger.log("Analytics", "PR_Search_History_Term_Click")
    }

    override fun trackStop() {
        Logger.log("Analytics", "PR_Threshold_10articlesFeed")
    }

    override fun trackMove(
        navigationType: String,
        direction: String,
        article: Article,
        target: Article?,
        isRTL: Boolean
    ) {
        // Only navigationType and direction are logged. The article, target and isRTL arguments do
        // not affect the message.
        Logger.log("Analytics", "storiesNavigation $navigationType $direction")
    }

    override fun onDismiss() {
        Logger.log("Analytics", "PR_Search_Publication_Tab_Click")
    }

    override fun openCatalog(context: Activity, newspaper: Publication) {
        // The Activity is unused, and the publication is identified by slugOrCid.
        Logger.log("Analytics", "screen_PR_Listen ${newspaper.slugOrCid}")
    }

    override fun trackEvent(contentId: String, contentName: String) {
        // Both strings are joined by single spaces, so a contentName containing spaces cannot be
        // told apart from extra fields in the text.
        Logger.log("Analytics", "PR_Payment_Restore $contentId $contentName")
    }

    override fun openHome(context: Activity) {
        Logger.log("Analytics", "screen_explore_online_stories")
    }

    override fun openLink(context: Activity, type: String, term: String) {
        // type comes before term, e.g. type "topic" and term "news" give
        // "PR_Search_Dropdown_Clicked topic news".
        Logger.log("Analytics", "PR_Search_Dropdown_Clicked $type $term")
    }

    override fun trackScreen(copy: String) {
        Logger.log("Analytics", "PR_UI_SubscribeToReadButton $copy")
    }

    override fun setZoomEnabled(enabled: Boolean) {
        Logger.log("Analytics", "PR_Search_Publication_Click $enabled")
    }

    override fun openLibraryItem(
        context: Activity,
        newspaper: MyLibraryItem
    ) {
        // As in openIssue, the whole identifier comes from issueInfo.displayName.
        Logger.log("Analytics", "screen_PR_Issue_Flow ${newspaper.issueInfo.displayName}")
    }

    override fun openSearch(context: Activity, path: String) {
        Logger.log("Analytics", "screen_PR_Catalog $path")
    }

    override fun openProfile(context: Activity) {
        Logger.log("Analytics", "screen_PR_Accounts")
    }

    override fun trackSource(to: String, from: String, flowType: AnalyticsTracker.EventSource) {
        // None of the three arguments is read, so every call logs the same constant.
        Logger.log("Analytics", "PR_Auto_Translation_Pair_Remove")
    }

    override fun onResume() {
        Logger.log("Analytics", "PR_Search_Interest_SeeAll_Click")
    }

    override fun trackLogout() {
        Logger.log("Analytics", "event_PR_Signup_Form")
    }

    override fun openArticle(context: Activity, article: Article) {
        Logger.log("Analytics", "screen_PR_Article_Text ${article.buildSlug()}")
    }

    override fun trackPermission(
        type: Boolean,
        to: String,
        from: String,
        flowType: AnalyticsTracker.EventSource
    ) {
        // None of the four arguments is read, so every call logs the same constant.
        Logger.log("Analytics", "PR_Auto_Translation_Pair")
    }

    override fun trackPurchaseType(type: AnalyticsTracker.PurchaseType) {
        // The value property is placed after a colon and a space.
        Logger.log("Analytics", "PR_Payment_Confirmation_Displayed: ${type.value}")
    }

    override fun trackTransaction(issueCid: String, issueDate: String, to: String, from: String) {
        // The issue id, date and language pair are not read.
        Logger.log("Analytics", "PR_Translated_Issue")
    }

    override fun reset() {
        Logger.log("Analytics", "PR_Threshold_10issuesopen")
    }

    override fun setLocked(enabled: Boolean) {
        Logger.log("Analytics", "PR_Search_Interest_Click $enabled")
    }

    override fun openPurchase(context: Activity, section: String) {
        // The section string follows the screen name unchanged.
        Logger.log("Analytics", "screen_PR_Settings $section")
    }

    override fun openBrowse(context: Activity, newspaper: Publication) {
        Logger.log("Analytics", "screen_PR_Issue_Order ${newspaper.slugOrCid}")
    }

    override fun refresh() {
        Logger.log("Analytics", "PR_BundleSubscriptionPurchased")
    }

    override fun trackCatalogAdd(newspaper: Publication) {
        Logger.log("Analytics", "PR_Favorite_Removed ${newspaper.slugOrCid}")
    }

    override fun onDestroy() {
        Logger.log("Analytics", "PR_Search_BookSeeAllClick")
    }

    override fun trackRevenue(revenue: Double, currency: String) {
        // The revenue is rounded to two decimals in the default locale, e.g. 3.5 with "USD" gives
        // "ecommerce_purchase 3.50 USD".
        Logger.log("Analytics", "ecommerce_purchase ${String.format("%.2f", revenue)} $currency")
    }

    override fun dismiss() {
        Logger.log("Analytics", "PR_BillingInfo_Form")
    }

    override fun trackPermissionPrompt(action: AnalyticsTracker.PermissionResult) {
        // The PermissionResult argument is not read.
        Logger.log("Analytics", "PR_Auto_Translation_Pair_PopUp")
    }

    override fun openCollection(context: Activity, collection: Collection) {
        // The collection is identified by its name property only.
        Logger.log("Analytics", "screen_PR_Bookmarks ${collection.name}")
    }

    override fun openOnboarding(context: Activity) {
        Logger.log("Analytics", "screen_auth_social_sign_up")
    }

    override fun openHelp(context: Activity) {
        Logger.log("Analytics", "screen_explore_publication_details")
    }

    override fun onPause() {
        // The last override, like the others, has no effect here beyond the single log call.
        Logger.log("Analytics", "PR_Search_Publication_SeeAll_Click")
    }
}
