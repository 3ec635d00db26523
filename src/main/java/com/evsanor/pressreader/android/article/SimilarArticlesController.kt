/*
 * Shows articles similar to a given article inside a NativeSmartFlow. onCreateView injects
 * dependencies and fetches an ArticlesViewModel from this controller's view model store. It then
 * wires the flow's listener so selected articles and comments open in the same flow and going back
 * presses back on the activity. Finally it attaches the flow in Similar mode, opens the similar
 * list and tracks the screen.
 */
package com.evsanor.pressreader.android.article

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.di.ServiceHolder
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.navigation.ScreenNavigator
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesViewModel
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot

class SimilarArticlesController() : BaseController() {
	/**
	 * Must be set by injection before onCreateView reads it to build the ViewModelProvider.
	 */
	lateinit var viewModelProvider: ViewModelProvider.Factory
	private lateinit var articlesViewViewModel: ArticlesViewModel

	/**
	 * Set only by the two-argument constructor; with the no-arg constructor, reading it in
	 * onCreateView throws UninitializedPropertyAccessException.
	 */
	private lateinit var article: Article
	private var source: ArticleSource? = null

	constructor(article: Article, source: ArticleSource?) : this() {
		this.article = article
		this.source = source
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup,
		savedViewState: Bundle?
	): View {
		// When the holder's service is null nothing is injected, and reading viewModelProvider
		// below then throws.
		ServiceHolder.instance.service?.inject(this)

		articlesViewViewModel = ViewModelProvider(
			viewModelStore,
			viewModelProvider
		).get(ArticlesViewModel::class.java)

		val view = inflater.inflate(R.layout.newsfeed, container, false)

		val flow = view.findViewById<NativeSmartFlow>(R.id.webview)
		flow.setListener(object : ArticleHtmlWebViewRoot.Listener() {
			override fun onViewChanged(m: ArticleHtmlController.ViewMode) {}
			override fun onGoBack() {
				// When no activity is found for the context, nothing happens.
				ScreenNavigator.findActivity(view.context)?.onBackPressed()
			}

			override fun onTitleUpdated(titleBar: String, supportMainMenu: Boolean) {}
			// A plain article selection passes a null comment, while a comment selection passes
			// the chosen comment.
			override fun onArticleSelected(article: Article) {
				flow.showArticle(article, null)
			}

			override fun onCommentSelected(article: Article, comment: Comment) {
				flow.showArticle(article, comment)
			}
		})
		// The inflated root is cast to ViewGroup, so the newsfeed layout's root must be a
		// ViewGroup. The listener is set before attachTo.
		flow.attachTo(
			ArticleHtmlController.ViewMode.Similar,
			view as ViewGroup,
			source ?: ArticleSource(),
			lifecycleWrapper,
			articlesViewViewModel,
			router
		)
		// openSimilar runs only after attachTo has set Similar mode and the view model.
		flow.openSimilar(article)
		// Runs on each call of onCreateView, so recreating the view tracks the screen again.
		AppContainer.peekInstance().permissionsAdapter.trackScreen("/similar-articles")

		return view
	}
}
