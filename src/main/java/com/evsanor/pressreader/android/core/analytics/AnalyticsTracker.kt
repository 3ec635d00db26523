/*
 * Declares the contract for analytics tracking: screen-open calls take the current Activity, while
 * session, purchase, permission and content events carry only their own data. Members without a
 * body must be implemented by every tracker, and members with empty bodies are optional hooks that
 * do nothing unless overridden. The nested enums pair each constant with the display string it
 * stands for, so callers pass typed values instead of raw text. PurchaseItem bundles the fields of
 * one purchase or refund.
 */
package com.evsanor.pressreader.android.core.analytics

import android.app.Activity
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.article.PageMediaItem.MediaType2
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.reading.nativeflow.model.Collection

interface AnalyticsTracker {
	fun reset()
	fun setNotificationsEnabled(enabled: Boolean)
	fun setAnalyticsEnabled(enabled: Boolean)
	fun openHome(context: Activity)
	fun openProfile(context: Activity)
	fun openSettings(context: Activity)
	fun openLibrary(context: Activity)
	fun openStore(context: Activity)
	/**
	 * Takes both a free-form screen name and a Screen constant, so a caller can label a screen
	 * that has no matching enum entry.
	 */
	fun openScreen(context: Activity, screenName: String, screenClass: Screen)
	fun openIssue(context: Activity, newspaper: MyLibraryItem)
	fun openLibraryItem(context: Activity, newspaper: MyLibraryItem)
	fun openArticle(context: Activity, article: Article)
	fun viewArticle(context: Activity, article: Article)
	fun openCatalog(context: Activity, newspaper: Publication)
	fun trackSearchActivated(context: Activity, term: String)
	fun openOnboarding(context: Activity)
	fun openBrowse(context: Activity, newspaper: Publication)
	fun openHelp(context: Activity)
	fun openSearch(context: Activity, searchQuery: String)
	fun openPurchase(context: Activity, productId: String)
	fun openLink(context: Activity, name: String, url: String)
	fun openAccount(context: Activity)
	fun openCollection(context: Activity, collection: Collection)
	fun trackLogin(type: String, userId: String)
	fun trackStart()
	fun trackAppOpen()
	fun trackStop()
	fun trackScreen(screenName: String)
	fun trackLogout()
	fun trackAppClose()
	fun trackNotification(action: String)
	fun trackPermission(allowed: Boolean, permissionType: String, place: String, eventSource: EventSource)
	fun trackPageIndex(pageIndex: Int)
	/**
	 * sourcePublication is nullable, so the first move in a sequence can be reported with no
	 * previous article.
	 */
	fun trackMove(slideType: String, moveDirection: String, currentPublication: Article, sourcePublication: Article?, hasNext: Boolean)
	fun trackCatalogView(argsNewspaper: Publication)
	fun trackContentView(newspaper: Article, viewType: String)
	fun trackToggle(action: String, finalEnabled: Boolean)
	/**
	 * Accepts null, so a download event can be reported without a library item attached.
	 */
	fun trackDownload(newspaper: MyLibraryItem?)
	fun trackCatalogItem(newspaper: Publication, userAction: Boolean)
	fun trackFeatureAction(card: Feature, action: PromptAction, actionPlace: Tab)
	fun trackPermissionPrompt(action: PermissionResult)
	fun trackPurchaseStart()
	fun trackPurchaseType(type: PurchaseType)
	fun trackPurchase(item: PurchaseItem, newspaper: Publication?)
	fun trackCatalogAdd(newspaper: Publication)
	/**
	 * Unlike trackCatalogAdd, the publication may be null here.
	 */
	fun trackCatalogOpen(newspaper: Publication?)
	fun trackRefund(item: PurchaseItem, publication: Publication?)
	/**
	 * The amount is a plain Double and is paired only with the currency string given alongside it.
	 */
	fun trackRevenue(amount: Double, currency: String)
	fun trackTransaction(publicationName: String, issueDate: String, prodName: String, transactionID: String)
	fun trackContentShare(shareType: ContentType, entryPoint: String)
	fun trackService(methodName: String, service: Service)
	fun trackSearch(searchPhrase: String)
	fun trackSessionEnd()
	fun trackError()
	fun trackSource(sourceName: String, issueDate: String, eventSource: EventSource)
	fun flush()
	fun refresh()
	fun dismiss()

	// Events only some trackers record; the others ignore them
	fun trackEvent(cid: String, eventName: String) {}
	fun trackLibraryItem(newspaper: MyLibraryItem) {}
	fun trackFavorite(newspaper: MyLibraryItem?) {}

	// Optional events, ignored unless an implementation overrides them
	fun trackItemSelected(item: MyLibraryItem?) {}
	/**
	 * Takes a non-null item, while trackItemSelected accepts null.
	 */
	fun trackItemOpened(item: MyLibraryItem) {}
	fun trackContentAction(contentId: String, contentName: String) {}
	/**
	 * The page number is passed as a String, not an Int.
	 */
	fun trackPageAction(type: MediaType2, action: String, issueDate: String, issueSlug: String, pageNumber: String) {}
	fun onAccountTextClicked() {}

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
	 * Unknown is the fallback for a product that is neither a subscription nor a single copy;
	 * values use snake_case.
	 */
	enum class ProductType(val value: String) {
		Subscription("subscription"),
		SingleCopy("single_copy"),
		Unknown("unknown")
	}

	/**
	 * Constant names do not always match their values: Newspaper maps to "Issue replica" and
	 * Onboarding_Titles to "Onboarding Publications".
	 */
	enum class Screen(val value: String) {
		ForYou("For You"),
		Publications("Publications"),
		Onboarding_Interest("Onboarding Interests"),
		Onboarding_Titles("Onboarding Publications"),
		Newspaper("Issue replica")
	}

	/**
	 * Has no value property, so the constant name is the only text it carries.
	 */
	enum class ContentType {
		Article,
		Issue,
		Comment,
		Campaign
	}

	/**
	 * As a data class, equality, hashCode and copy include isPremium even though it is private.
	 * Nothing here derives value from price and quantity; all three are stored exactly as given.
	 */
	data class PurchaseItem(
		val itemId: String,
		val itemName: String,
		val category: ProductType,
		val price: Double,
		val currency: String,
		val quantity: Int,
		val value: Double,
		private val isPremium: Boolean
	)

	/**
	 * Names and values differ: BundleSubscription maps to "Bundle" and PremiumSubscription to
	 * "Subscription".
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

	/**
	 * "presented" also appears in PromptAction, so the two enums share that string.
	 */
	enum class PermissionResult(val value: String) {
		PRESENTED("presented"),
		ALLOWED("allowed"),
		DENIED("denied")
	}
}
