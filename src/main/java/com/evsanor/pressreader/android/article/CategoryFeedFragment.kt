/*
 * Hosts a category feed screen. The controller reads a section and a category name from its
 * argument bundle, injects a view-model factory when the view is created, inflates the feed layout
 * and wires the NativeSmartFlow inside it. The flow's listener sends back navigation to the host
 * activity and shows a selected article or comment in the same flow. The flow is attached and
 * asked to open the category only when the bundle carried a section, and a screen path is then
 * tracked. The companion factory writes the bundle keys that the fields read, so both sides must
 * keep the same key strings.
 */
package com.evsanor.pressreader.android.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Controller
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot
import javax.inject.Inject

class CategoryFeedFragment(bundle: Bundle?) : BaseController(bundle) {

    @Inject
    lateinit var viewModelProvider: ViewModelProvider.Factory

    private lateinit var viewModel: ArticlesViewModel

    /**
     * Read once at construction from the bundle built by newInstance. It is null when the bundle
     * is null or lacks the "section" key; onCreateView then returns the layout with no category
     * opened.
     */
    private val homeFeedSection = bundle?.getParcelable<HomeFeedSection>("section")
    private val categoryName : String? = bundle?.getString("categoryName")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Injection has to run before the next line reads viewModelProvider, or the lateinit
        // property throws. When service is null, the ?. call skips injection entirely.
        ServiceHolder.instance.service?.inject(this)
        // The view model is scoped to this controller's own viewModelStore, so it lives as long as
        // the controller.
        viewModel = ViewModelProvider(viewModelStore, viewModelProvider).get(ArticlesViewModel::class.java)
        var view = inflater.inflate(ResIdsMain.newsfeed, container, false)

        val flow = view.findViewById<NativeSmartFlow>(ViewIds.webview)
        flow.setListener(object : ArticleHtmlWebViewRoot.Listener() {
            override fun onGoBack() {
                // The view's context may be a wrapper, so the activity is looked up through the
                // navigator before back is delegated. Nothing happens when no activity is found.
                val activity = ScreenNavigator.findActivity(view.context)
                activity?.onBackPressed()
            }

            override fun onTitleUpdated(title: String, isMainFeedContext: Boolean) {
                // Not used
            }

            override fun onViewChanged(newMode: ArticleHtmlController.ViewMode) {
                // Not used
            }

            override fun onCommentSelected(article: Article, comment: Comment) {
                // Comment selection reuses the article view and passes the comment along; plain
                // article selection below passes null instead.
                flow.showArticle(article, comment)
            }

            override fun onArticleSelected(article: Article) {
                flow.showArticle(article, null)
            }
        })

        homeFeedSection?.let { section ->
            flow.attachTo(
                    ArticleHtmlController.ViewMode.Category,
                    view as ViewGroup,
                    ArticleSource(),
                    lifecycleWrapper,
                    viewModel,
                    router,
            )
            // Called after attachTo has given the flow its view mode, container, view model and
            // router. categoryName may still be null here.
            flow.openCategory(section, categoryName)

            // The tracked path is built from the section name; for example, a section named
            // "sports" gives "/category/sports".
            AppContainer.peekInstance().permissionsAdapter.trackScreen("/category/${section.name}")
        }

        return view
    }
    companion object Factory {
        fun newInstance(homeFeedSection: HomeFeedSection, categoryName: String, type: Controller.RetainViewMode): CategoryFeedFragment {
            val args = Bundle()
            args.putParcelable("section", homeFeedSection)
            args.putString("categoryName", categoryName)
            // The retain mode is set on the instance before it is returned, alongside the bundle
            // keys that the fields read back.
            return CategoryFeedFragment(args).apply {
                retainViewMode = type
            }
        }
    }

}
