/*
 * Declares how the app gets each screen controller: one create method per screen, most taking an
 * optional Bundle of arguments, plus Class and name lookups for several screens. Implementations
 * supply the abstract members. The defaults build the ThreeDsController, the premium confirmation
 * and the opened-from-downloaded screens directly. The last of these reflects on whatever
 * getSearchControllerClass returns, so that method and createOpenedFromDownloadedController must
 * agree. The name getters return fixed strings that implementations may override, and
 * getHotspotMapClass has no usable default.
 */
package com.evsanor.pressreader.android.controllers.factory

import android.os.Bundle
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.payment.PremiumConfirmationController
import com.evsanor.pressreader.android.payment.threeds.view.ThreeDsController
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.article.NewsfeedController

interface ViewControllerFactory {
    fun createAccountController(arguments: Bundle?): BaseController
    fun createArchiveController(arguments: Bundle?): BaseController
    fun createAuthorizationController(arguments: Bundle?): BaseController
    fun createBundleController(arguments: Bundle?): BaseController
    fun createCampaignLandingController(arguments: Bundle?): BaseController
    fun createControllerByName(controllerName: String): BaseController
    fun createDefaultController(): BaseController
    fun createDeviceManagementController(arguments: Bundle?): BaseController
    /**
     * Unlike most create methods here, this one takes a non-null Bundle and is typed as
     * ThreeDsController rather than BaseController. It passes the Bundle straight to the
     * constructor.
     */
    fun createDocumentResultController(arguments: Bundle): ThreeDsController {
        return ThreeDsController(arguments)
    }
    fun createEmptyController(): BaseController
    fun createFavoritesController(arguments: Bundle?): BaseController
    /**
     * These three overloads differ only in the flags they pass. A null filter is allowed by the
     * signatures.
     */
    fun createFilteredController(filter: NewspaperFilter?): BaseController
    fun createFilteredControllerWithFlag(filter: NewspaperFilter?, hideEmptyCategories: Boolean): BaseController
    fun createFilteredControllerWithFlags(
        filter: NewspaperFilter?,
        hideEmptyCategories: Boolean,
        hideMyNewspaper: Boolean
    ): BaseController
    fun createHistoryController(arguments: Bundle?): BaseController
    fun createHomeController(arguments: Bundle?): BaseController
    fun createHotspotMapController(arguments: Bundle?): BaseController
    fun createLocalStoreController(arguments: Bundle?): BaseController
    fun createLoginController(arguments: Bundle?): BaseController
    fun createMyLibraryController(arguments: Bundle?): BaseController
    fun createNewOrderController(arguments: Bundle?): BaseController
    fun createNewsfeedController(arguments: Bundle?): BaseController
    fun createNewspaperController(filter: NewspaperFilter?): BaseController
    /**
     * Needs the class from getSearchControllerClass to have a public Bundle constructor and to
     * extend BaseController. Otherwise reflection throws NoSuchMethodException or the cast
     * throws ClassCastException.
     */
    fun createOpenedFromDownloadedController(openedFromDownloaded: Boolean): BaseController {
        // The Bundle is always fresh, so the controller sees only this one flag, for example
        // opened_from_downloaded = true.
        val arguments = Bundle()
        arguments.putBoolean("opened_from_downloaded", openedFromDownloaded)
        // The controller class is instantiated through its Bundle constructor
        return getSearchControllerClass().getConstructor(Bundle::class.java).newInstance(arguments) as BaseController
    }
    fun createRegistrationController(arguments: Bundle?): BaseController
    fun createSearchController(arguments: Bundle?): BaseController
    fun createSettingsController(arguments: Bundle?): BaseController
    /**
     * By default the subscription screen is the premium confirmation controller, built with the
     * caller's Bundle, or an empty one when that is null.
     */
    fun createSubscriptionController(arguments: Bundle?): BaseController {
        return PremiumConfirmationController(arguments ?: Bundle())
    }
    /**
     * The Class getters pair with the name getters below. The names are plain strings and are
     * never checked against the classes.
     */
    fun getAuthorizationControllerClass(): Class<*>
    fun getAuthorizationControllerName(): String = "AuthorizationViewController"
    fun getCampaignLandingControllerClass(): Class<*>
    fun getCampaignLandingControllerName(): String = "CampaignLandingViewController"
    fun getDefaultControllerClass(): Class<*>
    fun getDeviceManagementControllerClass(): Class<*>
    fun getDeviceManagementControllerName(): String = "DeviceManagementViewController"
    /**
     * Unless an implementation overrides this, every call throws a RuntimeException, so callers
     * must not reach it for factories without a hotspot map.
     */
    fun getHotspotMapClass(): Class<*> = throw RuntimeException("Not hotspotMapClass supported")
    fun getHotspotMapControllerName(): String = "HotspotMapViewController"
    fun getLocalStoreControllerName(): String = "LocalStoreViewController"
    fun getMyLibraryControllerClass(): Class<*>
    fun getMyLibraryControllerName(): String = "MyLibraryViewController"
    fun getNewOrderControllerName(): String = "NewOrderViewController"
    /**
     * This is the only Class getter with a concrete default here.
     */
    fun getNewsfeedControllerClass(): Class<*> = NewsfeedController::class.java
    fun getNewsfeedControllerName(): String = "NewsfeedViewController"
    fun getSearchControllerClass(): Class<*>
    /**
     * Unlike the other name getters, which return simple names, this one returns a fully qualified
     * class name.
     */
    fun getSearchControllerName(): String =
        "com.evsanor.pressreader.android.publications.viewcontroller.SearchViewController"
    fun getSettingsControllerClass(): Class<*>
}
