package com.evsanor.pressreader.android.controllers.factory

import android.os.Bundle
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.payment.PremiumConfirmationController
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController
import com.evsanor.pressreader.android.viewcontroller.BaseViewController
import com.evsanor.pressreader.android.article.NewsfeedController

/**
 * Builds each screen's controller. Methods with bodies are defaults that implementations may
 * override; the rest must be implemented.
 */
interface ViewControllerFactory {
    fun createAccountController(arguments: Bundle?): BaseViewController
    fun createArchiveController(arguments: Bundle?): BaseViewController
    fun createAuthorizationController(arguments: Bundle?): BaseViewController
    fun createBundleController(arguments: Bundle?): BaseViewController
    fun createCampaignLandingController(arguments: Bundle?): BaseViewController
    fun createControllerByName(controllerName: String): BaseViewController
    fun createDefaultController(): BaseViewController
    fun createDeviceManagementController(arguments: Bundle?): BaseViewController
    /**
     * Unlike the other factories, this one requires a non-null Bundle, which is handed straight to
     * ThreeDsController.
     */
    fun createDocumentResultController(arguments: Bundle): ThreeDsController {
        return ThreeDsController(arguments)
    }
    fun createEmptyController(): BaseViewController
    fun createFavoritesController(arguments: Bundle?): BaseViewController
    fun createFilteredController(filter: NewspaperFilter?): BaseViewController
    fun createFilteredControllerWithFlag(filter: NewspaperFilter?, hideEmptyCategories: Boolean): BaseViewController
    fun createFilteredControllerWithFlags(
        filter: NewspaperFilter?,
        hideEmptyCategories: Boolean,
        hideMyNewspaper: Boolean
    ): BaseViewController
    fun createHistoryController(arguments: Bundle?): BaseViewController
    fun createHomeController(arguments: Bundle?): BaseViewController
    fun createHotspotMapController(arguments: Bundle?): BaseViewController
    fun createLocalStoreController(arguments: Bundle?): BaseViewController
    fun createLoginController(arguments: Bundle?): BaseViewController
    fun createMyLibraryController(arguments: Bundle?): BaseViewController
    fun createNewOrderController(arguments: Bundle?): BaseViewController
    fun createNewsfeedController(arguments: Bundle?): BaseViewController
    fun createNewspaperController(filter: NewspaperFilter?): BaseViewController
    /**
     * Needs the class from getMyLibraryControllerClass to have a public Bundle constructor and to
     * extend BaseViewController. Otherwise reflection throws NoSuchMethodException or the cast
     * throws ClassCastException.
     */
    fun createOpenedFromDownloadedController(openedFromDownloaded: Boolean): BaseViewController {
        val arguments = Bundle()
        // The controller receives the flag under this key, so the key must match what it reads.
        arguments.putBoolean("opened_from_downloaded", openedFromDownloaded)
        // The controller class is instantiated through its Bundle constructor
        return getMyLibraryControllerClass().getConstructor(Bundle::class.java).newInstance(arguments) as BaseViewController
    }
    fun createRegistrationController(arguments: Bundle?): BaseViewController
    fun createSearchController(arguments: Bundle?): BaseViewController
    fun createSettingsController(arguments: Bundle?): BaseViewController
    /**
     * By default the subscription screen is the premium confirmation controller, built with the
     * caller's Bundle, which may be null.
     */
    fun createSubscriptionController(arguments: Bundle?): BaseViewController {
        return PremiumConfirmationController(arguments)
    }
    fun getAuthorizationControllerClass(): Class<*>
    fun getAuthorizationControllerName(): String = "AuthorizationViewController"
    fun getCampaignLandingControllerClass(): Class<*>
    fun getCampaignLandingControllerName(): String = "CampaignLandingViewController"
    fun getDefaultControllerClass(): Class<*>
    fun getDeviceManagementControllerClass(): Class<*>
    fun getDeviceManagementControllerName(): String = "DeviceManagementViewController"
    /**
     * The default throws, so any factory that can reach the hotspot map must override this.
     */
    fun getHotspotMapClass(): Class<*> = throw RuntimeException("Not hotspotMapClass supported")
    fun getHotspotMapControllerName(): String = "HotspotMapViewController"
    fun getLocalStoreControllerName(): String = "LocalStoreViewController"
    fun getMyLibraryControllerClass(): Class<*>
    fun getMyLibraryControllerName(): String = "MyLibraryViewController"
    fun getNewOrderControllerName(): String = "NewOrderViewController"
    /**
     * By default the newsfeed is NewsfeedController; override this to substitute another class.
     */
    fun getNewsfeedControllerClass(): Class<*> = NewsfeedController::class.java
    fun getNewsfeedControllerName(): String = "NewsfeedViewController"
    fun getSearchControllerClass(): Class<*>
    /**
     * Unlike the other controller names, this one is a fully qualified class name.
     */
    fun getSearchControllerName(): String =
        "com.evsanor.pressreader.android.publications.viewcontroller.SearchViewController"
    fun getSettingsControllerClass(): Class<*>
}
