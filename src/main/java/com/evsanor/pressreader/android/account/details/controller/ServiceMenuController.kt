/*
 * Hosts the accounts screen as a service list in a menu router and, on wide layouts, a separate
 * detail router beside it. setupViews picks one- or two-pane mode by whether the layout has a menu
 * container, roots the menu router with a ServicePickerFragment, and registers this controller as
 * change listener on both routers; onDestroyView unregisters them. selectedService tracks the
 * service whose AccountDetailsController is shown, survives saved state, and is cleared on
 * returning to the single-pane root or after sign-out. The remove and security flows sign out on
 * an io thread, then either open login or reload.
 */
package com.evsanor.pressreader.android.account.details.controller

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.account.AuthBools
import com.evsanor.pressreader.android.resids.AuthIcons
import com.evsanor.pressreader.android.account.AuthIds
import com.evsanor.pressreader.android.resids.AuthStrings
import com.evsanor.pressreader.android.account.AuthStyles
import com.evsanor.pressreader.android.resids.LayoutIds
import com.evsanor.pressreader.android.banners.model.TrialEligibilityResponse
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.ServiceReachabilityChecker.ServicesConsumer
import com.evsanor.pressreader.android.core.net.AuthApi
import com.evsanor.pressreader.android.core.net.TrialEligibilityApi
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.servicestate.ServiceStateTracker
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ServiceMenuController : BaseController, ServicesConsumer, ServicePickerFragment.ServicePickerListener,
    ControllerChangeHandler.ControllerChangeListener, AccountDetailsController.ServiceActions {
    /**
     * This survives recreation through onSaveInstanceState and onRestoreInstanceState.
     * setSelectedService compares it by id to avoid pushing the same details twice.
     */
    private var selectedService: Service? = null
    private val serviceUpdates = ServiceStateTracker()
    /**
     * This is true when the layout has no menu container, so the list and the details share one
     * router.
     */
    private var isSinglePane = false
    /**
     * This lets the KEY_SERVICE_ID argument preselect a service only on the first onAttach, not on
     * every reattach.
     */
    private var isFirstStart = true
    private var toolbar: Toolbar? = null
    /**
     * This is the root controller of menuRouter; after restoration it is taken from the backstack
     * instead of being recreated.
     */
    private var servicesController: ServicePickerFragment? = null
    private lateinit var menuRouter: Router
    /**
     * This is null in single-pane mode, and getCurrentRouter then falls back to menuRouter.
     */
    private var detailRouter: Router? = null

    constructor(bundle: Bundle?) : super(bundle)

    public override fun isToolbarShown(): Boolean {
        return true
    }

    public override val title: String? get() {
        return getStringRes(StringIds.accountsTitle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.serviceMenu, container, false)
        setupViews(view)
        return view
    }

    private fun setupViews(view: View) {
        setupToolbar(view)
        // This must run before refreshToolbar and attachRouter, because both read the lateinit
        // menuRouter.
        setupMenuRouter(view)
        refreshToolbar()
        attachRouter(menuRouter)
        detailRouter?.let { attachRouter(it) }
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(AuthIds.toolbar)
        toolbar?.let {
            it.setTitle(AuthStrings.toolbarTitle)
            // Back navigation pops the menu router only, even in two-pane mode.
            it.setNavigationOnClickListener { menuRouter.popCurrentController() }
        }
    }

    private fun setupMenuRouter(view: View) {
        // Conductor returns the existing child router for the same container, which is why the
        // backstack check below can find a restored ServicePickerFragment.
        menuRouter = if (hasNoMenuContainer(view)) {
            isSinglePane = true
            //one-panel mode
            getChildRouter(view.findViewById<ViewGroup>(AuthIds.contentContainer)!!)
        } else {
            isSinglePane = false
            val router = getChildRouter(view.findViewById<ViewGroup>(AuthIds.menuContainer)!!)
            //two-panel mode
            detailRouter = getChildRouter(view.findViewById<ViewGroup>(AuthIds.contentContainer)!!)
            router
        }
        // A restored router already holds the picker at index 0; reusing it avoids setting a
        // second root.
        if (menuRouter.backstackSize > 0) {
            servicesController = menuRouter.backstack[0].controller as? ServicePickerFragment
        }

        if (servicesController == null) {
            servicesController = createServicesController()
            // setSinglePanel is only called on a newly created picker.
            servicesController?.setSinglePanel(isSinglePane)
            servicesController?.let { menuRouter.setRoot(RouterTransaction.with(it)) }
        }
    }

    private fun hasNoMenuContainer(view: View) = view.findViewById<View>(AuthIds.menuContainer) == null

    private fun createServicesController() = ServicePickerFragment()

    private fun attachRouter(router: Router) {
        router.addChangeListener(this)
    }

    override fun onAttach(view: View) {
        navBarController.setActiveButton(
            this,
            NavigationBarManager.NavigationItem.ACCOUNTS
        )
        // The activity!! throws if attach happens without an activity.
        AppContainer.peekInstance().permissionsAdapter.openProfile(activity!!)

        // Service-list emissions arrive in accept. The subscription is held in disposables and
        // dropped in onDetach.
        disposables.add(
            AppContainer.peekInstance().subscriptionsProvider.observeServices(this)
        )
        AppContainer.peekInstance().subscriptionsProvider.refreshIfStale()

        if (isFirstStart) {
            isFirstStart = false
            if (args.containsKey(KEY_SERVICE_ID)) {
                // The lookup defaults to -1. A service not found in the account is ignored,
                // leaving nothing selected.
                val service =
                    AppContainer.peekInstance().account.findById(args.getLong(KEY_SERVICE_ID, -1L))
                if (service != null) {
                    setSelectedService(service)
                }
            }
        }
        // This is re-subscribed on each attach because onDetach clears disposables.
        subscribeServiceUpdates()
    }

    private fun subscribeServiceUpdates() {
        disposables.add(
            serviceUpdates.primaryServiceAdded
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { reloadContent() }
        )
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // The composite is cleared rather than disposed, so it can still collect subscriptions on
        // the next attach.
        disposables.clear()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        toolbar = null
        disposables.clear()
        detachRouter(menuRouter)
        detailRouter?.let { detachRouter(it) }
    }

    private fun detachRouter(router: Router) {
        router.removeChangeListener(this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey(KEY_SELECTED_SERVICE))
            selectedService = savedInstanceState.getParcelable(KEY_SELECTED_SERVICE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        selectedService?.let { outState.putParcelable(KEY_SELECTED_SERVICE, it) }
    }

    override fun onChangeStarted(toController: Controller?, fromController: Controller?,
                                 isPush: Boolean, containerView: ViewGroup,
                                 handler: ControllerChangeHandler) {
        refreshToolbar()
        // In single-pane mode, a backstack of 1 means only the picker remains, so no details are
        // shown and the selection is dropped.
        if (isSinglePane && menuRouter.backstackSize == 1) selectedService = null
    }

    override fun onChangeCompleted(toController: Controller?, fromController: Controller?,
                                   isPush: Boolean, containerView: ViewGroup,
                                   handler: ControllerChangeHandler) {
    }

    private fun refreshToolbar() {
        // In two-pane mode the toolbar keeps the title set in setupToolbar, and these updates are
        // skipped.
        if (isSinglePane) {
            updateNavigationIcon()
            updateToolbarTitle()
        }
    }

    private fun updateNavigationIcon() {
        toolbar?.let {
            // The back arrow appears only when something sits above the picker; for example,
            // backstack size 2 shows it and size 1 clears it.
            val icon =
                if (menuRouter.backstackSize > 1) ResourcesCompat.getDrawable(
                    it.resources,
                    AuthIcons.navigationBack,
                    it.context.theme
                ) else null
            it.setNavigationIcon(icon)
        }
    }

    private fun updateToolbarTitle() {
        // The top controller's title is used. The fixed toolbar title is used instead when that
        // title is null, or when, outside single-pane mode, the detail router holds exactly one
        // controller.
        val title = getTopController()?.title
        val newTitle = if (title == null ||
            !isSinglePane && detailRouter != null && detailRouter!!.backstackSize == 1
        ) getStringRes(AuthStrings.toolbarTitle) else title

        toolbar?.title = newTitle
    }

    override fun accept(services: List<Service>) {
        if (isActivityGone()) return
        // The trial check is posted to the UI thread, where it starts its request and reloads the
        // picker.
        activity?.runOnUiThread { checkTrialEligibility() }
    }

    override fun reloadContent() {
        if (isActivityGone()) return
        // In single-pane mode, popping to root removes any shown details before the selection is
        // cleared.
        if (isSinglePane)
            menuRouter.popToRoot()
        selectedService = null
        servicesController?.reloadServices(true)
        servicesController?.reloadServices(true)
    }

    private fun checkTrialEligibility() {
        val route = AppContainer.peekInstance().activeMediaRoute
        // The eligibility request is made only when the active media route is available; otherwise
        // the picker reloads directly if the activity remains.
        if (route?.isAvailable() == true) {
            disposables.add(
                TrialEligibilityApi(AppContainer.peekInstance().account)
                    .getTrialEligibility()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer<TrialEligibilityResponse, Throwable> { trialEligibilityResponse, throwable ->
                        servicesController?.reloadServices(false)
                    })
            )
        } else if (!isActivityGone()) {
            servicesController?.reloadServices(false)
        }
    }

    override fun openManageTrial() {
        // The navigation bar is hidden only when the activity's resources mark a tablet; with no
        // resources it stays visible.
        // The premium trial's value pages open in the current pane.
        navigationController.pushDefaultHome(getCurrentRouter())
    }

    override fun editService(service: Service) {
        // The controller is pushed onto the detail router in two-pane mode, otherwise onto the
        // menu router.
        val controller = AccountDetailsController.newInstance(service).also { getCurrentRouter().pushController(RouterTransaction.with(it)) }
        // The toolbar is hidden when the pushed controller's activity resources are null or do not
        // flag a tablet. So it shows only when resources exist and isTablet is true.
        controller.setToolbarHidden(
            controller.activity?.resources == null || !controller.activity!!.resources.getBoolean(AuthBools.isTablet)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to the topmost child controller first, then to the network and
        // translation providers. The translation subscription is tracked in disposables.
        val topController = getTopController()
        topController?.onActivityResult(requestCode, resultCode, data)
        AppContainer.peekInstance().networkProvider.onActivityResult(activity, requestCode, data)
        disposables.add(
            AppContainer.peekInstance().translationProvider.dispatchActivityResult(
                requestCode,
                resultCode,
                data
            )
        )
    }

    private fun getCurrentRouter() = detailRouter ?: menuRouter

    /**
     * The detail router's top controller wins when it has one; an empty or absent detail router
     * falls back to the menu router's top. The cast throws if that controller is not a
     * BaseController.
     */
    private fun getTopController() = (detailRouter?.let {
        if (it.backstackSize > 0) it.backstack[it.backstackSize - 1].controller
        else null
    } ?: menuRouter.let {
        if (it.backstackSize > 0) it.backstack[it.backstackSize - 1].controller
        else null
    }) as BaseController?

    override fun removeService(service: Service) {
        // Confirms flipping the primary flag of the given service. Without an activity, nothing
        // happens.
        val activity = activity
        if (activity == null) return
        val dialog = AlertDialog.Builder(activity, AuthStyles.dialogTheme)
        // The title depends on isPressDisplay, and the message is the service name.
        dialog.setTitle(getStringRes(if (service.isPressDisplay) AuthStrings.pressDisplayDialogTitle else AuthStrings.serviceDialogTitle))
            .setMessage(service.name)
            .setPositiveButton(
                AuthStrings.dialogConfirm,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // The click is dropped if the activity is gone, leaving the dialog as it
                        // is.
                        if (isActivityGone()) {
                            return
                        }
                        dialogInterface.dismiss()
                        val dialog = ProgressDialog.show(
                            activity, "",
                            AppContainer
                                .peekInstance()
                                .appContext
                                .getText(AuthStrings.progressMessage)
                        )
                        // Sign-out runs on an io thread, and activateDefaultService runs only if
                        // that left no current service. Exceptions are printed and swallowed so
                        // the completion below still runs on the main thread.
                        disposables.add(
                            Completable.fromAction {
                                try {
                                    AppContainer.peekInstance()
                                        .authenticator
                                        .signOut(service, !service.isPressDisplay)
                                    if (AppContainer.peekInstance()
                                            .account
                                            .currentService == null
                                    ) {
                                        AppContainer.peekInstance()
                                            .authenticator
                                            .activateDefaultService()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Action {
                                    @Throws(Exception::class)
                                    override fun run() {
                                        // This dismisses the progress dialog, then opens login or
                                        // reloads depending on authorization.
                                        onFavoriteToggled(dialog)
                                    }
                                })
                        )
                    }
                })
            .setNegativeButton(
                AuthStrings.dialogCancel,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    if (isActivityGone()) {
                        return@OnClickListener
                    }
                    dialogInterface.dismiss()
                })
            .show()
    }

    override fun openSecurity() {
        val activity = activity
        val service = selectedService
        // A selected service and an activity are both required; if either is missing, no dialog
        // appears.
        if (service == null || activity == null) return
        // This confirmation is built on mainHost, while the progress dialog below uses activity.
        val dialog = AlertDialog.Builder(mainHost, AuthStyles.dialogTheme)
        dialog.setTitle(AuthStrings.loginRequiredTitle)
            .setMessage(AuthStrings.loginRequiredMessage)
            .setPositiveButton(
                AuthStrings.dialogConfirm,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        if (isActivityGone()) {
                            return
                        }
                        dialogInterface.dismiss()
                        val dialog = ProgressDialog.show(
                            activity, "",
                            AppContainer
                                .peekInstance()
                                .appContext
                                .getText(AuthStrings.progressMessage)
                        )
                        disposables.add(
                            AuthApi.signOut(service)
                                .andThen(Completable.fromAction {
                                    val trackerDispatcher = AppContainer.peekInstance().permissionsAdapter
                                    // Notifications are enabled on confirm here and disabled on
                                    // cancel below.
                                    trackerDispatcher.setNotificationsEnabled(true)

                                    try {
                                        AppContainer.peekInstance()
                                            .authenticator
                                            .signOut(service, !service.isPressDisplay)
                                        if (AppContainer.peekInstance()
                                                .account
                                                .currentService == null
                                        ) {
                                            AppContainer.peekInstance()
                                                .authenticator
                                                .activateDefaultService()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Action {
                                    @Throws(Exception::class)
                                    override fun run() {
                                        onFollowCompleted(dialog)
                                    }
                                }, Consumer<Throwable> { e ->
                                    e.printStackTrace()
                                    if (!isActivityGone() && dialog.isShowing) dialog.dismiss()
                                })
                        )
                    }
                })
            .setNegativeButton(
                AuthStrings.dialogCancel,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    AppContainer.peekInstance().permissionsAdapter
                        .setNotificationsEnabled(false)
                    // The cancel path disables notifications even when the activity is gone,
                    // because that call comes before this check.
                    if (isActivityGone()) {
                        return@OnClickListener
                    }
                    dialogInterface.dismiss()
                })
            .show()
    }

    /**
     * Nothing happens if the activity is gone; otherwise the progress dialog is closed and the
     * screen is reset by authorization state.
     */
    private fun onFollowCompleted(dialog: ProgressDialog) {
        if (isActivityGone()) return
        if (dialog.isShowing) dialog.dismiss()
        resetIfSignedOut()
    }

    /**
     * This is the same handling as onFollowCompleted, used by the removeService flow.
     */
    private fun onFavoriteToggled(dialog: ProgressDialog) {
        if (isActivityGone()) return
        if (dialog.isShowing) dialog.dismiss()
        resetIfSignedOut()
    }

    private fun resetIfSignedOut() {
        // If the account is no longer authorized, the selection is cleared and login opens on this
        // controller's router; otherwise the list is reloaded.
        if (!AppContainer.peekInstance().account.isAuthorized) {
            selectedService = null
            navigationController.openLogin(router)
        } else {
            reloadContent()
        }
    }

    override fun getSelectedService() = selectedService

    override fun setSelectedService(service: Service?) {
        // A null service, or one no longer in the account, triggers reloadContent instead of a
        // selection.
        if (service == null || AppContainer
                .peekInstance()
                .account
                .findById(service.id) == null
        ) {
            reloadContent()
            return
        }
        // The selection is ignored until setupMenuRouter has run, since getCurrentRouter reads
        // menuRouter.
        if (!::menuRouter.isInitialized) return
        // Reselecting the same id does nothing. A different id pops the current router to its root
        // and pushes fresh details with the toolbar hidden; for example, selecting id 7 while 3 is
        // shown replaces the details for 3.
        if (selectedService == null || selectedService!!.id != service.id) {
            selectedService = service
            val router = getCurrentRouter()
            router.popToRoot()
            val vc = AccountDetailsController.newInstance(service)
            vc.setToolbarHidden(true)
            router.pushController(RouterTransaction.with(vc))
        }
    }

    private companion object {
        /**
         * This is the saved-state key for selectedService, while KEY_SERVICE_ID is read from the
         * controller's arguments.
         */
        private const val KEY_SELECTED_SERVICE = "selectedService"
        private const val KEY_SERVICE_ID = "service_id"
    }
}
