/*
 * Declares one injection entry point for each of thirteen view and controller types from the
 * publications, article and reading screens. A single shared implementation is exposed through the
 * companion's component property. Each target is identified by the parameter type of its method,
 * not by the method's name.
 */
package com.evsanor.pressreader.android.di

import com.evsanor.pressreader.android.article.IssueOrderFragment
import com.evsanor.pressreader.android.article.MyLibraryController
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView
import com.evsanor.pressreader.android.publications.adapter.SearchResultsArticlesAdapter
import com.evsanor.pressreader.android.publications.view.BooksRowView
import com.evsanor.pressreader.android.publications.view.PublicationsListView
import com.evsanor.pressreader.android.publications.viewcontroller.IssuesFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationDetailsController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationSearchController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsFragment
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsHubViewController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsListController
import com.evsanor.pressreader.android.publications.viewcontroller.PublicationsRootController

interface PublicationsViewInjector {

    fun injectSectionController(controller: PublicationsListController)

    fun injectBooksRow(controller: BooksRowView)

    /**
     * The target is SearchResultsArticlesAdapter, although the parameter is named controller like
     * the others.
     */
    fun injectSearchResultsAdapter(controller: SearchResultsArticlesAdapter)

    fun injectPanelController(controller: PublicationDetailsController)

    fun injectMenuController(controller: PublicationsFragment)

    fun injectFeedController(controller: PublicationsRootController)

    fun injectPublicationsHub(controller: PublicationsHubViewController)

    /**
     * The target here is the reading-flow ArticlesView, not an adapter as the method name
     * suggests.
     */
    fun injectPublicationsAdapter(controller: ArticlesView)

    fun injectPublicationsList(controller: PublicationsListView)

    fun injectHeaderController(controller: IssuesFragment)

    fun injectBannerController(controller: MyLibraryController)

    fun injectDialogController(controller: IssueOrderFragment)

    /**
     * The target is PublicationSearchController, although the method is named for settings.
     */
    fun injectSettingsController(controller: PublicationSearchController)

    companion object {

        // There is no default value: reading component before it is assigned throws
        // UninitializedPropertyAccessException.
        lateinit var component: PublicationsViewInjector
    }
}
