/*
 * Shows a search field over a list of publications, sends each typed query to a search view model,
 * and redraws the list and its status view whenever the model's search result changes.
 * onCreateView runs injection first, then view model setup, then view binding. Setup starts the
 * model with the filter and title-only flag from the arguments and subscribes to results. Binding
 * must come after setup because the search field is prefilled from the model's query. Search focus
 * is dropped when the list scrolls vertically and when the activity router starts a controller
 * change; that router listener exists only between attach and detach.
 */
package com.evsanor.pressreader.android.publications.viewcontroller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.evsanor.pressreader.android.article.BaseController
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.di.PublicationsViewInjector
import com.evsanor.pressreader.android.publications.view.PublicationsListView
import com.evsanor.pressreader.android.resources.BoolRes
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.LayoutRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.resources.ViewIds
import com.evsanor.pressreader.android.catalog.navigation.CatalogNavigator
import com.evsanor.pressreader.android.search.viewmodel.PublicationsSearchViewModel
import com.evsanor.pressreader.android.view.LoadingStatusView
import com.evsanor.pressreader.android.view.SearchView
import com.evsanor.pressreader.android.view.bindStatus

class PublicationsFragment(arguments: Bundle) : BaseController(arguments) {

  companion object {
    /**
     * Arguments key for the parcelable filter; initViewModel dereferences it with !!, so the
     * bundle must carry it.
     */
    private const val KEY_FILTER = "filter"
    private const val ONLY_TITLES = "onlyTitles"
  }

  lateinit var viewModelProvider: ViewModelProvider.Factory

  private lateinit var viewModel: PublicationsSearchViewModel
  private var publicationsListView: PublicationsListView? = null
  private var searchView: SearchView? = null

  private val isNotTablet = !(activity?.resources?.getBoolean(BoolRes.isTablet) ?: false)

  private fun addScrollListener() {
    val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only vertical movement counts, so a purely horizontal scroll keeps the search field
        // focused.
        if (dy != 0) {
          searchView?.dismissFocus()
        }
      }
    }
    publicationsListView?.itemsRecycler?.addOnScrollListener(listener)
  }

  private fun setupSearchView(searchView: SearchView) {
    // Prefills the field from the view model's query, so a recreated view shows the same search
    // text.
    searchView.setText(viewModel.query)
    searchView.focusSearchField()
    searchView.listener = object : SearchView.SearchViewListener {
      override fun onSearchSubmitted() {}

      // Every edit starts a new search; submit, focus loss and clear deliberately do nothing.
      override fun onQueryChanged(query: String) {
        viewModel.search(query)
      }

      override fun onFocusLost() {
      }

      override fun onClearClicked() {
      }
    }
    searchView.showBackIcon = true
    // Both the magnifier and the close icon act as back navigation.
    searchView.setMagIconClickListener { activity?.onBackPressed() }
    searchView.setCloseClickListener { activity?.onBackPressed() }

  }

  private fun bindViews(view: View) {
    publicationsListView = view.findViewById(ViewIds.publicationsList)
    searchView = view.findViewById<SearchView>(ViewIds.searchView)
        ?.apply { setupSearchView(this) }

    val topOffset = view.resources.getDimensionPixelOffset(DimenRes.topOffset)
    publicationsListView?.setTopOffset(topOffset)

    addScrollListener()
  }

  private fun initViewModel() {
    viewModel = ViewModelProvider(viewModelStore, viewModelProvider)
        .get(PublicationsSearchViewModel::class.java)
        .apply { start(args.getParcelable(KEY_FILTER)!!, args.getBoolean(ONLY_TITLES, false)) }
    observeViewModel()
  }

  private fun isEmptyResult(): Boolean {
    // True only for a Success whose newspapers list exists and is empty; a null value, any other
    // state or a null list gives false.
    return viewModel.searchResult.value
        .let { it is Resource.Success && it.value?.newspapers?.isEmpty() == true }
  }

  private fun observeViewModel() {
    updateContent()
    viewModel.searchResult.observe(lifecycleWrapper) { updateContent() }
  }

  private fun updateContent() {
    val view = view
    val resource = viewModel.searchResult.value
    // Nothing is drawn until both a view and a result exist; a result without data clears the list
    // to empty.
    if (view != null && resource != null) {
      val result = resource.data
      val list = result?.newspapers ?: emptyList()
      publicationsListView?.setNewspapers(list, viewModel.baseUrl, viewModel.buildFilter().mode)
      // Reports the search on every result update; activity!! throws if the controller is not
      // attached to an activity.
      CatalogNavigator.trackCatalogSearch(activity!!, viewModel.buildFilter(), viewModel.query)

      if (isEmptyResult()) {
        // If the format string is missing, the "%s" fallback makes the message the bare query.
        val msg = String.format(getStringRes(StringRes.searchEmptyFormat) ?: "%s", viewModel.query)
        view.findViewById<LoadingStatusView>(ViewIds.loadingStatusView)
            ?.showMessage(msg)
      } else {
        resource.bindStatus(view.findViewById<LoadingStatusView>(ViewIds.loadingStatusView))
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                            savedViewState: Bundle?): View {
    PublicationsViewInjector.component.injectMenuController(this)
    val view = inflater.inflate(LayoutRes.publicationsFragment, container, false)
    initViewModel()
    bindViews(view)
    return view
  }

  override fun onDestroyView(view: View) {
    super.onDestroyView(view)
    // Clears the view references so they do not outlive the destroyed view; later safe calls
    // through them then do nothing.
    publicationsListView = null
    searchView = null
  }

  private val routerListener = object : ControllerChangeHandler.ControllerChangeListener {
    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
      searchView?.dismissFocus()
    }

    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
    }
  }

  override fun onDetach(view: View) {
    super.onDetach(view)
    activityRouter?.removeChangeListener(routerListener)
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    activityRouter?.addChangeListener(routerListener)
  }
}
