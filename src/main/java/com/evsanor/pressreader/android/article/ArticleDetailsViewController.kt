/*
 * Builds the article details screen: it inflates a layout, optionally turns the card into a
 * full-screen frame, and adds an ArticleDetailsView to the root frame. Once the view is inflated,
 * a presenter is created and bound to the article and source. The presenter sends related-article,
 * home feed section and recommendation callbacks to the navigation controller, and sends
 * translation results to the view's badge. onDestroyView releases both the view and the presenter,
 * and later clicks and activity results are no longer forwarded to it.
 */
package com.evsanor.pressreader.android.article

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.articleview.ArticleSource
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsPresenter
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.views.AnimatedPagePreview
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock

/**
 * The no-arg constructor leaves article null, so onViewInflated then only logs an error and no
 * presenter is created.
 */
class ArticleDetailsViewController() : BaseController() {
	private var article: Article? = null
	private var source: ArticleSource? = null
	/**
	 * Set in onCreateView, so onDestroyView and the presenter's view supplier both depend on
	 * onCreateView having run first.
	 */
	private lateinit var articleDetailsView: ArticleDetailsView

	constructor(article: Article, source: ArticleSource?) : this() {
		this.article = article
		this.source = source
	}

	/**
	 * Holds the presenter, not a plain listener: it is null before onViewInflated, stays null when
	 * article is null, and is cleared again in onDestroyView.
	 */
	private var articleDetailsViewListener: ArticleDetailsPresenter? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup,
		savedViewState: Bundle?
	): View {
		val rootView = inflater.inflate(R.layout.article_view, container, false)

		// Runs only when the build params do not ask for a popup article view; otherwise the
		// padding views and rounded card stay as inflated.
		if (!AppContainer.peekInstance().coreServices.oemBuildParams.isPopupArticleView) {
			// force fullscreen
			val cardViewPaddingLeft = rootView.findViewById<View>(R.id.article_card_view_padding_left)
			val cardViewPaddingRight = rootView.findViewById<View>(R.id.article_card_view_padding_right)
			val cardViewWrapper = rootView.findViewById<CardView>(R.id.article_card_view_wrapper)
			// Each step uses safe calls, so a layout that lacks one of these views just skips that
			// step.
			cardViewPaddingLeft?.visibility = View.GONE
			cardViewPaddingRight?.visibility = View.GONE
			cardViewWrapper?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
			(cardViewWrapper?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
			(cardViewWrapper?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
			cardViewWrapper?.radius = 0f
		}

		articleDetailsView = ArticleDetailsView(
			container.context,
			null,
			rootView.findViewById<Toolbar>(R.id.toolbar),
			rootView.findViewById(R.id.bottom_toolbar),
			this
		)
		rootView.findViewById<FrameLayout>(R.id.root_frame_view).addView(articleDetailsView)
		// Posting delays setupCoordinator to a later main-thread pass, after the view has been
		// added to the root frame.
		articleDetailsView.post {
			initCoordinator(rootView)
		}

		// A tap on the background around the card closes the screen just as the back action does.
		rootView.findViewById<View>(R.id.background_view)?.setOnClickListener { onBackClick(it) }
		rootView.findViewById<AnimatedPagePreview>(R.id.page_preview)?.setOnClickListener { onPagePreviewClick(it) }

		return rootView
	}

	private fun initCoordinator(view: View) {
		articleDetailsView.setupCoordinator(view.findViewById<Toolbar>(R.id.toolbar))
	}

	private fun onBackClick(v: View) {
		finishCancelled()
	}

	/**
	 * The view is released first, then the presenter is released and set to null, so the
	 * null-checked forwarding below stops.
	 */
	override fun onDestroyView(view: View) {
		articleDetailsView.release()
		articleDetailsViewListener?.release()
		articleDetailsViewListener = null
		super.onDestroyView(view)
	}

	private fun onPagePreviewClick(v: View) {
		// Before onViewInflated has created the presenter, or after onDestroyView, this click does
		// nothing.
		articleDetailsViewListener?.onHighlight(article)
	}

	/**
	 * The base class handles the result first; the presenter sees it only while it exists.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		articleDetailsViewListener?.onActivityResult(requestCode, resultCode, data)
	}

	override fun onViewInflated(view: View) {
		if (article != null) {
			// The view suppliers look views up from the view passed to onViewInflated each time they
			// are called, not once here.
			articleDetailsViewListener = object : ArticleDetailsPresenter(
				this,
				{ articleDetailsView },
				{ view.findViewById<ArticleToolsBlock>(R.id.article_tools_block) },
				null,
				{ view.findViewById<AnimatedPagePreview>(R.id.page_preview) }
			) {
				// A related article opens the issue overview for that article rather than the
				// article itself.
				override fun onRelatedArticle(article: Article) {
					navigationController.openIssueOverview(activityRouter, article)
				}

				override fun onHomeFeedSection(section: HomeFeedSection) {
					navigationController.openHomeFeedSection(activityRouter, section)
				}

				override fun onRecommend(article: Article) {
					navigationController.openSection(activityRouter, article)
				}

				override fun onTranslationLoaded(resource: Resource<Boolean>, article: Article) {
					articleDetailsView.setTranslationBadge(resource)
				}
			}.also { listener ->
				listener.bindArticle(article!!, source)
			}
		} else {
			Logger.error("ArticleDetailsViewController", "Trying to open null article")
		}
	}
}
