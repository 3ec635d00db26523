package com.evsanor.pressreader.android.core.analytics

import android.app.Activity
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.PageMediaItem.MediaType2
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

interface AnalyticsTracker {
	fun trackRefund(item: PurchaseItem, publication: Publication)
	fun trackDownload(item: MyLibraryItem)
	fun trackLogin(method: String, status: String)
	fun trackLogout()
	fun trackFeatureAction(feature: Feature, action: PromptAction, tab: Tab)
	fun trackNotification(id: String)
	fun trackToggle(name: String, isChecked: Boolean)
	fun trackContentShare(article: Article, action: String)
	fun dismiss()
	fun setAnalyticsEnabled(value: Boolean)
	fun setNotificationsEnabled(value: Boolean)

	fun trackError()
	fun reset()
	fun flush()

	fun trackLibraryItem(item: MyLibraryItem)
	fun trackCatalogOpen(publication: Publication)
	fun trackPublication(publication: Publication)
	fun trackPurchaseType(purchaseType: PurchaseType)

	fun trackRevenue(value: Double, currency: String)
	/**
	 * Unlike trackRevenue, the price arrives here as a String, so the caller does any number
	 * formatting.
	 */
	fun trackTransaction(transactionId: String, itemId: String, currency: String, price: String)

	fun trackPageIndex(currentIndex: Int)
	fun trackContentView(type: ContentType, item: String)

	fun trackService(name: String, service: Service)

	fun trackPermissionPrompt(result: PermissionResult)

	fun trackPermission(granted: Boolean, permissionId: String, type: String, source: EventSource)
	fun trackCatalogAdd(publication: Publication)
	fun trackCatalogItem(publication: Publication, added: Boolean)
	fun trackPurchase(item: PurchaseItem, publication: Publication)
	fun trackPurchaseStart()
	fun trackMove(nativeId: String, nativeName: String, source: Article?, start: Article, target: Boolean)
	fun trackSource(issue: String, page: String, source: EventSource)
	fun trackSearch(query: String)

	fun openScreen(context: Activity, value: String, screen: Screen)
	fun trackScreen(name: String)

	fun openLibrary(context: Activity)
	fun openAccount(context: Activity)
	fun openSettings(context: Activity)
	fun openProfile(context: Activity)
	fun openHelp(context: Activity)
	fun openShare(context: Activity, article: Article)
	fun openOnboarding(context: Activity)
	fun openHome(context: Activity)
	fun openCatalog(context: Activity, publication: Publication)
	fun openCollection(context: Activity, collection: Collection)
	fun openBrowse(context: Activity, publication: Publication)
	fun openSubscriptionScreen(context: Activity)
	fun openIssue(context: Activity, item: MyLibraryItem)
	fun openArticle(context: Activity, item: MyLibraryItem)
	fun trackFavorite(item: MyLibraryItem)
	fun openContent(context: Activity, item: Article)
	fun openSearch(context: Activity, query: String)
	fun trackSessionEnd()
	fun trackAppOpen()
	fun trackAppClose()
	fun openPurchase(context: Activity, url: String)
	fun openUrl(context: Activity, url: String)
	fun openLink(context: Activity, url: String, label: String)
	fun refresh()
	fun trackEvent(category: String, action: String)
	fun trackStart()
	fun trackStop()

	// Optional events, ignored unless an implementation overrides them
	fun trackItemSelected(item: MyLibraryItem?) {}
	fun trackItemOpened(item: MyLibraryItem) {}
	fun trackContentAction(contentId: String, contentName: String) {}
	fun trackPageAction(type: MediaType2, action: String, issueDate: String, issueSlug: String, pageNumber: String) {}

	// Enums
	enum class Feature(val value: String) {
		PremiumTrial("Premium Trial"),
		HotSpotServices("HotSpot Services"),
		Personalization("Personalization"),
		PersonalizationCompleted("Personalization Completed"),
		Books("Books")
	}

	enum class Tab(val value: String) {
		ForYou("For You"),
		Publications("Publications"),
		Accounts("Accounts")
	}

	enum class PromptAction(val value: String) {
		Close("close"),
		Proceed("proceed"),
		Presented("presented")
	}

	/**
	 * Values are lowercase snake_case, unlike the title-case strings of Feature, Tab and Screen;
	 * new entries should keep this style.
	 */
	enum class ProductType(val value: String) {
		Subscription("subscription"),
		SingleCopy("single_copy"),
		Unknown("unknown")
	}

	/**
	 * Sent names differ from the constants: Newspaper reports as "Issue replica" and
	 * Onboarding_Titles as "Onboarding Publications". ForYou and Publications share their strings
	 * with Tab, so the two cannot be told apart by value alone.
	 */
	enum class Screen(val value: String) {
		ForYou("For You"),
		Publications("Publications"),
		Onboarding_Interest("Onboarding Interests"),
		Onboarding_Titles("Onboarding Publications"),
		Newspaper("Issue replica")
	}

	enum class ContentType {
		Article,
		Issue,
		Comment,
		Campaign
	}

	/**
	 * isPremium is private, so callers cannot read it back, but as a primary-constructor property
	 * it still takes part in equals, hashCode, toString and copy.
	 */
	data class PurchaseItem(
		val itemId: String,
		val itemName: String,
		val itemCategory: ProductType,
		val price: Double,
		val currency: String,
		val quantity: Int,
		val value: Double,
		private val isPremium: Boolean
	)

	/**
	 * Labels do not follow the constant names: BundleSubscription sends "Bundle" and
	 * PremiumSubscription sends "Subscription". Renaming a constant changes nothing sent; editing
	 * a string changes what is reported.
	 */
	enum class PurchaseType(val value: String) {
		SingleCopy("Single Copy"),
		BundleSubscription("Bundle"),
		PremiumSubscription("Subscription")
	}

	enum class EventSource(val value: String) {
		DOWNLOADED_ARTICLE("downloaded_article"),
		FEED_ARTICLE("feed_article"),
		DOWNLOADED_ISSUE("downloaded_issue"),
		FEED("feed"),
		SETTINGS("settings")
	}

	enum class PermissionResult(val value: String) {
		PRESENTED("presented"),
		ALLOWED("allowed"),
		DENIED("denied")
	}
}
