package com.evsanor.sdk.navigation

import android.os.Bundle
import com.evsanor.pressreader.android.NewspaperView
import com.evsanor.pressreader.android.account.details.controller.ChangePasswordController
import com.evsanor.pressreader.android.account.details.controller.EditPersonalInfoController
import com.evsanor.pressreader.android.account.details.controller.ServiceMenuController
import com.evsanor.pressreader.android.newsdigest.NewsDigestDialog
import com.evsanor.pressreader.android.newsdigest.SignInController
import com.evsanor.pressreader.android.registration.controllers.CreateAccountController
import com.evsanor.pressreader.android.registration.controllers.RequestUserInfoController
import com.evsanor.pressreader.android.subscription.view.BillingInfoFragment
import com.evsanor.pressreader.android.subscription.view.SubscriptionPlansFragment
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.DialogWrapperController
import com.evsanor.pressreader.android.article.IssueOrderFragment
import com.evsanor.pressreader.android.article.MyLibraryController
import com.evsanor.pressreader.android.article.PaymentConfirmationFragment
import com.evsanor.pressreader.android.di.ui.AudioPlayerController
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.documents.DocumentReaderActivity
import com.evsanor.pressreader.android.controllers.factory.ViewControllerFactory
import com.evsanor.pressreader.android.payment2.PaymentController
import com.evsanor.pressreader.android.payment2.PaymentOptionsController
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController
import com.evsanor.pressreader.android.personalization.banner.PersonalizationBannerController
import com.evsanor.pressreader.android.personalization.trial.ValuePagerFragment
import com.evsanor.pressreader.android.publications.viewcontroller.IssuesFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationSearchController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsRootController

/**
 * Controller factory for SDK mode. Several methods throw on every call, so callers must never
 * reach them: createHotspotMapController, createNewspaperController, createSettingsController,
 * createDefaultController, createSearchController, createAuthorizationControllerFromBundle and
 * getMyLibraryControllerClass. The overrides that only call super keep the base behaviour.
 */
@Suppress("RedundantOverride")
class SdkViewControllerFactory : ViewControllerFactory {
    override fun createAuthorizationController(bundle: Bundle?): BaseController {
        return PaymentOptionsController(bundle)
    }

    override fun createControllerByName(bannerScreen: String): BaseController {
        return PersonalizationBannerController(bannerScreen)
    }

    override fun createFilteredController(filter: NewspaperFilter): BaseController {
        val bundle = Bundle()
        // The key is taken from IssuesFragment, so writer and reader share one constant rather
        // than a literal.
        bundle.putParcelable(IssuesFragment.filterKey, filter)
        return IssuesFragment(bundle)
    }

    override fun getAuthorizationControllerClass(): Class<*> {
        return MyLibraryController::class.java
    }

    override fun getHotspotMapControllerClass(): Class<*> {
        return PublicationSearchController::class.java
    }

    override fun getDeviceManagementControllerClass(): Class<*> {
        return PublicationsRootController::class.java
    }

    override fun getCampaignLandingControllerClass(): Class<*> {
        return super.getCampaignLandingControllerClass()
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
        // Throws NotImplementedError, which is a kotlin Error. A catch of Exception will not stop
        // it.
        throw NotImplementedError("Books not supported in sdk.")
    }
    override fun createCampaignLandingController(bundle: Bundle?): BaseController {
        return NewsDigestDialog(bundle)
    }

    override fun createDeviceManagementController(bundle: Bundle?): BaseController {
        return PaymentConfirmationFragment(bundle)
    }

    override fun createNewOrderController(bundle: Bundle?): BaseController {
        return PublicationDetailsController(bundle)
    }

    override fun createLocalStoreController(bundle: Bundle?): BaseController {
        return IssueOrderFragment(bundle)
    }

    override fun createMyLibraryController(bundle: Bundle?): BaseController {
        return super.createMyLibraryController(bundle)
    }

    override fun getMyLibraryControllerClass(): Class<*> {
        // Throws RuntimeException, unlike the neighbouring methods. A catch of Exception stops
        // this one, but not the NotImplementedError ones.
        throw RuntimeException("Not supported")
    }

    override fun createFilteredControllerWithFlags(
        filter: NewspaperFilter,
        haveIssues: Boolean,
        onlyTitles: Boolean
    ): BaseController {
        val bundle = Bundle()
        // These keys are plain literals. The receiving controller must read the same strings. A
        // renamed key reads back as null for the filter and false for the flags.
        bundle.putParcelable("filter", filter)
        bundle.putBoolean("haveIssues", haveIssues)
        bundle.putBoolean("onlyTitles", onlyTitles)
        return PublicationsListController(bundle)
    }

    override fun createFilteredControllerWithFlag(
        filter: NewspaperFilter,
        onlyTitles: Boolean
    ): BaseController {
        val bundle = Bundle()
        // Same literal keys as above, without haveIssues.
        bundle.putParcelable("filter", filter)
        bundle.putBoolean("onlyTitles", onlyTitles)
        return PublicationsFragment(bundle)
    }

    override fun createAuthorizationControllerFromBundle(bundle: Bundle?): BaseController {
        throw NotImplementedError("Not supported")
    }

    override fun createNewspaperController(filter: NewspaperFilter): BaseController {
        throw NotImplementedError("Books not supported in sdk.")
    }

    override fun createHomeController(bundle: Bundle?): BaseController {
        return AudioPlayerController(bundle)
    }

    override fun createDefaultController(): BaseController {
        throw NotImplementedError("Not supported")
    }

    /**
     * The return type is narrowed to ThreeDsController. Any override must keep that type.
     */
    override fun createDocumentController(bundle: Bundle?): ThreeDsController {
        return super.createDocumentController(bundle)
    }

    override fun createSettingsController(bundle: Bundle?): BaseController {
        throw NotImplementedError("Books not supported in sdk.")
    }

    override fun createAccountController(bundle: Bundle?): BaseController {
        return RequestUserInfoController(bundle)
    }

    override fun createSubscriptionController(bundle: Bundle?): BaseController {
        // SignInController is returned inside DialogWrapperController, not on its own.
        return DialogWrapperController(SignInController(bundle))
    }

    override fun createLoginController(bundle: Bundle?): BaseController {
        return ChangePasswordController(bundle)
    }

    override fun createHistoryController(bundle: Bundle?): BaseController {
        return EditPersonalInfoController(bundle)
    }

    override fun createFavoritesController(bundle: Bundle?): BaseController {
        return SubscriptionPlansFragment(bundle)
    }

    override fun createArchiveController(bundle: Bundle?): BaseController {
        return BillingInfoFragment(bundle)
    }

    override fun createRegistrationController(bundle: Bundle?): BaseController {
        return CreateAccountController(bundle)
    }

    override fun createNewsfeedController(bundle: Bundle?): BaseController {
        // Built through PaymentController.FACTORY rather than a constructor call.
        return PaymentController.FACTORY.create(bundle)
    }

    override fun createSearchController(bundle: Bundle?): BaseController {
        throw NotImplementedError("Not supported")
    }

    override fun getDefaultControllerClass(): Class<*> {
        return ServiceMenuController::class.java
    }

    override fun getSettingsControllerClass(): Class<*> {
        return NewspaperView::class.java
    }

    override fun getNewsfeedControllerClass(): Class<*> {
        return DocumentReaderActivity::class.java
    }

    override fun createEmptyController(): BaseController {
        // Takes no bundle, so the controller starts with no arguments.
        return ValuePagerFragment()
    }

    override fun getNewsfeedControllerName(): String {
        return super.getNewsfeedControllerName()
    }

    override fun createOpenedFromDownloadedController(isSubscribed: Boolean): BaseController {
        return super.createOpenedFromDownloadedController(isSubscribed)
    }

    override fun getArchiveControllerName(): String {
        return super.getArchiveControllerName()
    }

    override fun getDeviceManagementName(): String {
        return super.getDeviceManagementName()
    }

    override fun getLocalStoreControllerName(): String {
        return super.getLocalStoreControllerName()
    }

    override fun getSearchControllerClass(): Class<*> {
        return super.getSearchControllerClass()
    }

    override fun getSearchControllerName(): String {
        return super.getSearchControllerName()
    }
}
