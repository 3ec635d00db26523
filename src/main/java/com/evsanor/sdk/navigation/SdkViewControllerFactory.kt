/*
 * Maps each screen request from the shared navigation code to a concrete controller for SDK mode.
 * Most create methods pass the optional Bundle straight to a controller constructor, and some
 * replace a null Bundle with an empty one. The feed screens instead turn the Bundle into intent
 * extras through createFeedIntent. Each get...Class method returns a concrete class for its
 * screen, while most get...Name methods keep the base implementation.
 */
package com.evsanor.sdk.navigation

import android.content.Intent
import android.os.Bundle
import com.evsanor.pressreader.android.account.details.controller.ServiceMenuController
import com.evsanor.pressreader.android.campaign.CoverController
import com.evsanor.pressreader.android.devicemanagement.DeviceManagementFragment
import com.evsanor.pressreader.android.newsdigest.SignInController
import com.evsanor.pressreader.android.registration.controllers.CreateAccountController
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.DialogWrapperController
import com.evsanor.pressreader.android.article.EmptyController
import com.evsanor.pressreader.android.article.IssueOrderFragment
import com.evsanor.pressreader.android.article.MyLibraryController
import com.evsanor.pressreader.android.article.NewsfeedController
import com.evsanor.pressreader.android.article.SettingsHostFragment
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.controllers.factory.ViewControllerFactory
import com.evsanor.pressreader.android.payment2.PaymentController
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController
import com.evsanor.pressreader.android.personalization.banner.PersonalizationBannerController
import com.evsanor.pressreader.android.publications.viewcontroller.IssuesFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationSearchController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubViewController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsRootController
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController

/**
 * Controller factory for SDK mode. Several methods throw on every call, so callers must never
 * reach them: createHotspotMapController, createNewspaperController, createDefaultController,
 * createBundleController, createAuthorizationControllerFromBundle and getHotspotMapClass. The overrides that only call
 * super keep the base behaviour.
 */
@Suppress("RedundantOverride")
class SdkViewControllerFactory : ViewControllerFactory {
    /**
     * A null bundle becomes an empty Bundle, so SignInController always receives a non-null one.
     * createLoginController builds the same controller but wraps it in DialogWrapperController.
     */
    override fun createAuthorizationController(bundle: Bundle?): BaseController {
        return SignInController(bundle ?: Bundle())
    }

    override fun createBundleController(bundle: Bundle?): BaseController {
        throw NotImplementedError("Bundles not supported in sdk.")
    }

    /**
     * The string is handed on unchanged as the banner screen; no lookup by name happens here.
     */
    override fun createControllerByName(bannerScreen: String): BaseController {
        return PersonalizationBannerController(bannerScreen)
    }

    /**
     * Stores the filter under IssuesFragment.filterKey. A null filter is still put into the
     * bundle, as a null value under that key.
     */
    override fun createFilteredController(filter: NewspaperFilter?): BaseController {
        val bundle = Bundle()
        bundle.putParcelable(IssuesFragment.filterKey, filter)
        return IssuesFragment(bundle)
    }

    override fun getAuthorizationControllerClass(): Class<*> {
        return SignInController::class.java
    }

    override fun getHotspotMapClass(): Class<*> {
        return super.getHotspotMapClass()
    }

    override fun getDeviceManagementControllerClass(): Class<*> {
        return DeviceManagementFragment::class.java
    }

    override fun getCampaignLandingControllerClass(): Class<*> {
        return CoverController::class.java
    }

    override fun getAuthorizationControllerName(): String {
        return super.getAuthorizationControllerName()
    }

    override fun getHotspotMapControllerName(): String {
        return super.getHotspotMapControllerName()
    }

    override fun getDeviceManagementControllerName(): String {
        return super.getDeviceManagementControllerName()
    }

    override fun getCampaignLandingControllerName(): String {
        return super.getCampaignLandingControllerName()
    }

    override fun createHotspotMapController(bundle: Bundle?): BaseController {
        throw NotImplementedError("Books not supported in sdk.")
    }
    /**
     * Null becomes an empty Bundle, and the result is the same class that
     * getCampaignLandingControllerClass returns.
     */
    override fun createCampaignLandingController(bundle: Bundle?): BaseController {
        return CoverController(bundle ?: Bundle())
    }

    /**
     * The bundle is passed on unchanged, null included. The same holds for the new-order, local
     * store and library controllers below.
     */
    override fun createDeviceManagementController(bundle: Bundle?): BaseController {
        return DeviceManagementFragment(bundle)
    }

    override fun createNewOrderController(bundle: Bundle?): BaseController {
        return PublicationDetailsController(bundle)
    }

    override fun createLocalStoreController(bundle: Bundle?): BaseController {
        return PublicationsHubViewController(bundle)
    }

    override fun createMyLibraryController(bundle: Bundle?): BaseController {
        return MyLibraryController(bundle)
    }

    override fun getMyLibraryControllerClass(): Class<*> {
        return MyLibraryController::class.java
    }

    /**
     * The filter and both flags go under the plain string keys "filter", "haveIssues" and
     * "onlyTitles". This differs from createFilteredController, which uses
     * IssuesFragment.filterKey.
     */
    override fun createFilteredControllerWithFlags(
        filter: NewspaperFilter?,
        haveIssues: Boolean,
        onlyTitles: Boolean
    ): BaseController {
        val bundle = Bundle()
        bundle.putParcelable("filter", filter)
        bundle.putBoolean("haveIssues", haveIssues)
        bundle.putBoolean("onlyTitles", onlyTitles)
        return PublicationsListController(bundle)
    }

    /**
     * Uses the same keys as the method above minus haveIssues, and returns a PublicationsFragment
     * instead of a list controller.
     */
    override fun createFilteredControllerWithFlag(
        filter: NewspaperFilter?,
        onlyTitles: Boolean
    ): BaseController {
        val bundle = Bundle()
        bundle.putParcelable("filter", filter)
        bundle.putBoolean("onlyTitles", onlyTitles)
        return PublicationsFragment(bundle)
    }

    fun createAuthorizationControllerFromBundle(bundle: Bundle?): BaseController {
        throw NotImplementedError("Not supported")
    }

    override fun createNewspaperController(filter: NewspaperFilter?): BaseController {
        throw NotImplementedError("Books not supported in sdk.")
    }

    /**
     * Home in SDK mode is the newsfeed, built through the same Bundle-to-intent path.
     */
    override fun createHomeController(bundle: Bundle?): BaseController {
        return createNewsfeedController(bundle)
    }

    override fun createDefaultController(): BaseController {
        throw NotImplementedError("Not supported")
    }

    override fun createDocumentResultController(bundle: Bundle): ThreeDsController {
        return super.createDocumentResultController(bundle)
    }

    override fun createSettingsController(bundle: Bundle?): BaseController {
        return SettingsHostFragment(bundle)
    }

    override fun createAccountController(bundle: Bundle?): BaseController {
        return ServiceMenuController(bundle)
    }

    override fun createSubscriptionController(bundle: Bundle?): BaseController {
        // Built through PaymentController.create rather than a constructor call.
        return PaymentController.create(bundle)
    }

    override fun createLoginController(bundle: Bundle?): BaseController {
        return DialogWrapperController(SignInController(bundle ?: Bundle()))
    }

    /**
     * History reuses MyLibraryController, the same controller that createMyLibraryController
     * returns.
     */
    override fun createHistoryController(bundle: Bundle?): BaseController {
        return MyLibraryController(bundle)
    }

    /**
     * Favorites are the bookmarks feed.
     */
    override fun createFavoritesController(bundle: Bundle?): BaseController {
        // Copies the bundle into an intent first, then sets "mode" to the Bookmarks view mode
        // name. Because putExtra runs after the copy, it replaces any "mode" value the bundle
        // carried.
        return NewsfeedController(createFeedIntent(bundle).putExtra("mode", ArticleHtmlController.ViewMode.Bookmarks.name))
    }

    /**
     * A null bundle becomes an empty Bundle here as well.
     */
    override fun createArchiveController(bundle: Bundle?): BaseController {
        return IssueOrderFragment(bundle ?: Bundle())
    }

    override fun createRegistrationController(bundle: Bundle?): BaseController {
        return CreateAccountController(bundle)
    }

    /**
     * NewsfeedController reads its mode, profile and article from an intent, so the arguments go
     * in as intent extras.
     */
    override fun createNewsfeedController(bundle: Bundle?): BaseController {
        return NewsfeedController(createFeedIntent(bundle))
    }

    /**
     * A null bundle gives an intent with no extras. Otherwise every entry in the bundle is copied
     * into the intent as an extra.
     */
    private fun createFeedIntent(bundle: Bundle?): Intent {
        val intent = Intent()
        bundle?.let { intent.putExtras(it) }
        return intent
    }

    /**
     * A null bundle becomes an empty Bundle, and the controller matches the class from
     * getSearchControllerClass.
     */
    override fun createSearchController(bundle: Bundle?): BaseController {
        return PublicationSearchController(bundle ?: Bundle())
    }

    /**
     * Returns PublicationsRootController for the default screen. This lookup does not depend on
     * createDefaultController, which throws.
     */
    override fun getDefaultControllerClass(): Class<*> {
        return PublicationsRootController::class.java
    }

    override fun getSettingsControllerClass(): Class<*> {
        return SettingsHostFragment::class.java
    }

    override fun getNewsfeedControllerClass(): Class<*> {
        return NewsfeedController::class.java
    }

    override fun createEmptyController(): BaseController {
        return EmptyController()
    }

    override fun getNewsfeedControllerName(): String {
        return super.getNewsfeedControllerName()
    }

    override fun createOpenedFromDownloadedController(isSubscribed: Boolean): BaseController {
        return super.createOpenedFromDownloadedController(isSubscribed)
    }

    override fun getMyLibraryControllerName(): String {
        return super.getMyLibraryControllerName()
    }

    override fun getNewOrderControllerName(): String {
        return super.getNewOrderControllerName()
    }

    override fun getLocalStoreControllerName(): String {
        return super.getLocalStoreControllerName()
    }

    override fun getSearchControllerClass(): Class<*> {
        return PublicationSearchController::class.java
    }

    override fun getSearchControllerName(): String {
        return super.getSearchControllerName()
    }
}
