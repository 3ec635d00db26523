/*
 * Shows articles in a RecyclerView as display-wide pages, each holding an ArticleDetailsView
 * supplied by the host. Binding loads an article into that view and reports the position to the
 * host, and recycling releases the view. With showCurrentOnly set, the list collapses to a single
 * page that shows currentArticle whatever the articles list holds.
 */
package com.evsanor.pressreader.android.reading.nativeflow.articlesview

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode

class ArticlesAdapter(
    val articles: MutableList<Article> = ArrayList(),
    var showCurrentOnly: Boolean = false,
    var service: Service?,
    var currentArticle: Article,
    private val mode: ViewMode,
    private val articlesViewContract: ArticlesViewHost
) : RecyclerView.Adapter<ArticlesAdapter.ArticleViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val context = parent.context
        val size = DisplayUtils.getDisplaySize(context)
        val frameLayout = FrameLayout(context).apply {
            // Width is the full display width, so each item fills one screen across; height
            // follows the parent.
            layoutParams = RecyclerView.LayoutParams(size.x, ViewGroup.LayoutParams.MATCH_PARENT)
            // The holder later reads child 0 of this frame as the details view, so the details
            // view must stay the first child.
            addView(articlesViewContract.articleDetailsView)
        }
        return ArticleViewHolder(frameLayout)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        // In single mode the position is ignored and position 0 gets currentArticle.
        val currentArticle = if (showCurrentOnly) currentArticle else articles[position]
        holder.detailsView.loadArticle(
            currentArticle, service, null,
            currentArticle.primaryBlock, mode, null
        )
        // The host receives the adapter position, which is 0 in single mode even when
        // currentArticle sits elsewhere in articles.
        articlesViewContract.onArticleClick(holder.detailsView, position)
    }

    override fun getItemCount(): Int = if (showCurrentOnly) 1 else articles.size

    override fun onViewRecycled(holder: ArticleViewHolder) {
        super.onViewRecycled(holder)
        // Releases the details view before the holder is rebound to another position.
        holder.detailsView.release()
    }

    inner class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val detailsView = (itemView as FrameLayout).getChildAt(0) as ArticleDetailsView
    }
}
