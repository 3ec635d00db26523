/*
 * Hosts a child stack of controllers with a publications hub at its root, and turns filter choices
 * made inside that stack into navigation. onCreateView injects dependencies and obtains a
 * service-switch view model. That model's Refresh state pops the stack back to the hub, and its
 * loading flag shows or hides an overlay. onCreateView then builds or reuses the child router,
 * registers a tab router listener and asks the model to reload the catalog. The listener is
 * removed in onDestroyView, so it exists only while a view does. Whether the screen counts as home
 * decides which navigation bar item it highlights.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.navigation.NavigationBarManager
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.search.viewmodel.ServiceSwitchViewModel
import com.evsanor.pressreader.android.search.viewmodel.ViewState
import com.evsanor.pressreader.android.view.LoadingStatusView

open class PublicationsRootController(bundle: Bundle? = null) : BaseController(bundle),
    FilterController.FilterListener {

  companion object {}

  /**
   * Builds the controller from an activity intent's extras; a null intent gives a null bundle.
   */
  constructor(intent: Intent?) : this(intent?.extras)

  lateinit var viewModelProvider: ViewModelProvider.Factory

  private lateinit var stackRouter: Router
  private lateinit var publicationsHubViewController: PublicationsHubViewController
  private lateinit var viewModel: ServiceSwitchViewModel

  /**
   * Home when the arguments carry the IS_HOME key or when no account is authorized.
   */
  protected open val isHome = args.containsKey("IS_HOME") ||
      !AppContainer.getInstance().account.isAuthorized

  private fun setupChildRouter(view: ViewGroup) {
    stackRouter = getChildRouter(view.findViewById(ViewIds.controllersContainer))
    stackRouter.addChangeListener(EmptyRouterListener())
    // A restored router already has its root, so the existing hub is taken from the bottom of the
    // backstack instead of a second one being created.
    if (!stackRouter.hasRootController()) {
      // Writes the home flag into args, which the hub receives, so the hub sees it even when home
      // came only from the account check.
      if (isHome) args.putBoolean("IS_HOME", true)
      publicationsHubViewController = PublicationsHubViewController(args)
          .apply { retainViewMode = Controller.RetainViewMode.RETAIN_DETACH }
      stackRouter.setRoot(RouterTransaction.with(publicationsHubViewController))
    }
    else {
      // The cast throws if the root controller is not a hub.
      publicationsHubViewController = stackRouter.backstack.first().controller as PublicationsHubViewController
    }
  }

  private fun handleEvent(event: ViewState) {
    when (event) {
      is ViewState.Refresh -> popToRoot()
    }
  }

  private fun observeViewModel() {
    // Null states are ignored, and only Refresh has an effect.
    viewModel.state.observe(this) { state -> state?.also { handleEvent(it) } }

    // This observer can fire while no view exists; the safe calls then skip the overlay update.
    viewModel.loading.observe(this) { isLoading ->
      view?.findViewById<LoadingStatusView>(ViewIds.loadingOverlay)
          ?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
  }

  private fun popToRoot() {
    stackRouter.popToRoot()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
    PublicationsViewInjector.component.injectFeedController(this)
    viewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(ServiceSwitchViewModel::class.java)
    observeViewModel()

    val view = inflater.inflate(LayoutRes.publicationsRoot, container, false) as ViewGroup
    setupChildRouter(view)
    tabRouter?.addChangeListener(routerListener)
    viewModel.reloadCatalog()
    return view
  }

  // Once this controller has been left, drops the search screens from the child stack.
  private val routerListener = object : ControllerChangeHandler.ControllerChangeListener {
    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {

    }

    // Counts the search controllers, then pops from the top until that many have been removed,
    // which also pops anything stacked above them. For example, with [hub, search, details] it
    // pops details, then search, and leaves the hub. A failing pop is printed and ends the loop.
    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
      if (from == this@PublicationsRootController) {
        var nc = stackRouter.backstack.count { it.controller is PublicationSearchController }
        while (nc > 0) {
          if (stackRouter.backstack.last().controller is PublicationSearchController) {
            --nc
          }

          try {
            stackRouter.popCurrentController()
          }
          catch (e: Exception) {
            e.printStackTrace()
            break
          }
        }
      }
    }
  }

  override fun onDestroyView(view: View) {
    // Pairs with the registration in onCreateView, so the listener lives only as long as this
    // view.
    tabRouter?.removeChangeListener(routerListener)
    super.onDestroyView(view)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwards the results to the hub, which is initialized only once onCreateView has set up the
    // child router.
    publicationsHubViewController.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onFilterSelected(filter: NewspaperFilter, view: View?) {
    // A filter with a cid opens that publication's issue on the activity router, outside the child
    // stack.
    if (filter.cid != null) {
      navigationController.openIssueOnDateOnly(activityRouter, filter.cid, null)
    }
    else {
      // In this branch cid is null, so isSearch is true only when one of the two cid lists has
      // entries. For example, a non-book filter with one id in cidList opens with flags (true,
      // false).
      val isSearch = filter.cid != null || filter.cidList.isNotEmpty() || filter.featuredByHotSpotCidList.isNotEmpty()
      // Book filters without a books filter take the plain filtered-list route instead.
      if (filter.type == Publication.PublicationType.Book && filter.booksFilter == null) {
        navigationController.openFilteredList(stackRouter, filter)
      }
      else {
        navigationController.openFilteredWithFlags(stackRouter, filter, isSearch, !isSearch)
      }
    }
  }

  override fun onFilterDetails(filter: NewspaperFilter, view: View?) {
    // Details means a cid or a non-empty cidList; openFilterOrPrompt receives the negation of
    // that.
    val isDetails = filter.cid != null || filter.cidList.isNotEmpty()
    navigationController.openFilterOrPrompt(stackRouter, false, filter, !isDetails)
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    // Highlights HOME for the home variant and LOCAL_STORE otherwise, each time the view attaches.
    if (isHome) {
      navBarController.setActiveButton(this, NavigationBarManager.NavigationItem.HOME)
    }
    else {
      navBarController.setActiveButton(this, NavigationBarManager.NavigationItem.LOCAL_STORE)
    }
  }

  /**
   * A listener with no behaviour, added to the child router.
   */
  private class EmptyRouterListener : ControllerChangeHandler.ControllerChangeListener {
    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {

    }

    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {

    }

  }
}
