/*
 * Builds the header and article list for one category section, with a collapsing app bar whose
 * icon, title and follow button change as it scrolls. The init block reuses or creates a
 * CategoryFeed cached in the activity-scoped ReadingStateViewModel under the section id, binds the
 * header views, and gives the feed to an ArticleListAdapter whose callback is updateContent.
 * ScrollTracker writes the first visible article into the same view model, and updateContent reads
 * it back to restore the scroll position. Pressing the navigation icon removes both entries.
 * Following is toggled through FlowEvents, either from the header button or, once the bar has
 * fully collapsed, from the menu.
 */
package com.evsanor.pressreader.android.reading.nativeflow.flows

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evsanor.pressreader.android.AttrIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow
import com.evsanor.pressreader.android.reading.nativeflow.feed.CategoryFeed
import com.evsanor.pressreader.android.reading.nativeflow.events.FlowEvents
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection
import com.evsanor.pressreader.android.reading.nativeflow.state.ReadingStateViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.CategoryIcons
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.ArticleListAdapter
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import com.evsanor.pressreader.android.view.ViewUtils
import com.evsanor.pressreader.android.view.popup.PopupItem
import pdf.odyssey.PdfDocumentController

/**
 * Section and category are used to build a new CategoryFeed, and service is needed only when no
 * feed is cached yet for section.id; the base view is always given ViewMode.Category.
 */
class CategoryView
constructor(
    val smartFlowView: NativeSmartFlow,
    listener: FlowCallbacks?,
    pdf: PdfDocumentController?,
    articlePreviewLayoutManager: PageSizer?,
    val service: Service,
    val section: HomeFeedSection,
    val category: String) : FlowBlockListView(smartFlowView, ArticleHtmlController.ViewMode.Category, listener, pdf, articlePreviewLayoutManager) {

    private val icon: ImageView
    private val titleView: TextView
    private val titleHolder: LinearLayout
    private val subtitleView: TextView
    private val categoryHeaderHolder: View
    private val searchButton: ImageView
    // Kept in the view model, so the feed outlives this view and is reused by the next
    // CategoryView for the same section id.
    private val dataProvider: CategoryFeed
    private val viewModel: ReadingStateViewModel
    // True only when the app bar is fully collapsed (offset step exactly 0); getMenuNavItems reads
    // it to decide whether the menu offers a follow item.
    private var collapsed: Boolean = false

    init {
        val activity = context as AppCompatActivity
        // Scoped to the activity, so the maps it holds survive this view being rebuilt within the
        // same activity.
        viewModel = ViewModelProvider(activity).get(ReadingStateViewModel::class.java)
        dataProvider = if (viewModel.commentsById[section.id] != null) {
            (viewModel.commentsById[section.id] as CategoryFeed)
                .apply {
                    // A reused feed has its paging reset before the new adapter is attached to it.
                    resetPaging()
                }
        } else {
            CategoryFeed(service, section, category).also {
                viewModel.commentsById[section.id] = it
            }
        }

        hideSubtitle()
        icon = findViewById(ViewIds.iv_icon)
        searchButton = findViewById(ViewIds.search)
        titleView = findViewById(ViewIds.tv_title)
        titleHolder = findViewById(ViewIds.title_holder)
        subtitleView = findViewById(ViewIds.tv_subtitle)
        categoryHeaderHolder = findViewById(ViewIds.category_header_holder)

        // Search button visibility follows the theme holder's answer for this flow.
        AppContainer.peekInstance().themeHolder.isSearchHidden(context, smartFlowView).let { themed ->
            if (themed) {
                searchButton.visibility = View.GONE
            } else {
                searchButton.visibility = View.VISIBLE
            }
        }

        searchView.visibility = View.GONE
        val appBar = findViewById<AppBarLayout>(ViewIds.article_flow_appbar)
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(ViewIds.article_flow_collapsing_toolbar_layout)
        val collapsingToolbarLayoutParams = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
        val followButton = findViewById<Button>(ViewIds.follow_button)

        findViewById<View>(ViewIds.hidden_view).visibility = View.GONE
        // The follow button exists only for ranked feeds. It starts hidden while FlowEvents is
        // inactive, and afterwards it follows visibilitySubject, whose updates are handled on the
        // main thread.
        if (dataProvider.hasRank()) {
            followButton.visibility = View.VISIBLE
            if (!FlowEvents.instance.isActive) {
                followButton.visibility = View.GONE
            }
            FlowEvents.instance.let {
                // The subscription reaches this view through bindFollowButton, so it is added to
                // disposables along with the view's other subscriptions.
                disposables.add(it.visibilitySubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { visible -> bindFollowButton(it, this, followButton, visible) })
            }
        }

        setTitleWithListener(null, null)
        // scroll | exit until collapsed | snap
        collapsingToolbarLayoutParams.scrollFlags = 19
        menuButton.visibility = View.VISIBLE
        categoryHeaderHolder.visibility = View.VISIBLE

        // Sizes are known only after layout, so the offset listener is added on the first global
        // layout. This layout listener then removes itself, so the offset listener is not added
        // again on later layouts.
        titleHolder.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // With the pivot at the left edge and centred vertically, scaling shrinks the
                // title toward its left side.
                titleHolder.pivotX = 0f
                titleHolder.pivotY = titleHolder.height / 2f
                // dx is the horizontal gap from the navigation icon's right edge to the title
                // holder's left edge, measured in visible-frame coordinates.
                val dx = (titleHolder.let { ViewUtils.getVisibleFrame(it, context as Activity).left } - ViewUtils.getVisibleFrame(navIcon, context as Activity).right).toFloat()
                appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    val step = 1 - Math.abs(verticalOffset.toFloat() / appBar.totalScrollRange)
                    // scale runs from 0.6 when collapsed to just under 1.0 when expanded; step 0.5
                    // gives 0.8.
                    val scale = 0.6F + step * 0.39999998F
                    // trans equals dx times (1 - step). With dx 100 and step 0.5 the title moves
                    // 50 pixels left, and when fully collapsed it moves the whole dx so it sits
                    // next to the navigation icon.
                    val trans = -dx * step + dx
                    collapsed = step == 0F
                    appBarLayout.findViewById<View>(ViewIds.iv_icon).also {
                        it.alpha = step
                        it.scaleX = step
                        it.scaleY = step
                    }
                    // The follow button fades out along with the icon, and once the bar is
                    // collapsed the follow action is offered in the menu instead.
                    followButton.alpha = step
                    titleHolder.translationX = -trans
                    titleHolder.scaleX = scale
                    titleHolder.scaleY = scale
                })
                titleHolder.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // One TypedValue is reused for both attributes: the second resolveAttribute overwrites it
        // only after the background color has been applied.
        val colorValue = TypedValue()
        context.theme.resolveAttribute(AttrIds.colorBackground, colorValue, true)
        appBar.setBackgroundColor(colorValue.data)

        context.theme.resolveAttribute(AttrIds.iconTint, colorValue, true)
        DrawableCompat.setTint(navIcon.drawable, colorValue.data)
        DrawableCompat.setTint(menuButton.drawable, colorValue.data)
        DrawableCompat.setTint(searchButton.drawable, colorValue.data)

        // The category icon is shown only when CategoryIcons has one for this section and the feed
        // has no rank, so ranked feeds never show it.
        val resId = CategoryIcons.iconFor(section.type, section.name)
        if (resId != null && !dataProvider.hasRank()) {
            icon.setImageResource(resId)
            icon.visibility = View.VISIBLE
            DrawableCompat.setTint(icon.drawable, CategoryIcons.colorFor(section.name, context))
        } else {
            icon.visibility = View.GONE
        }

        titleView.text = section.title
        if (dataProvider.countryName != null) {
            subtitleView.visibility = View.VISIBLE
            subtitleView.text = dataProvider.countryName
        } else {
            subtitleView.visibility = View.GONE
        }

        collapsingToolbar.contentScrim = null
        collapsingToolbar.statusBarScrim = null

        // updateContent is passed as a callback, so the empty state and the scroll restore run
        // when the adapter invokes it, not while this block runs.
        adapter = ArticleListAdapter(dataProvider, flowCallback, pdfController, pageSizer, mode, true, Runnable { updateContent() })
        recyclerView.adapter = adapter
        // ScrollTracker keeps the first visible article of this section in the view model.
        recyclerView.addOnScrollListener(ScrollTracker(recyclerView.layoutManager as LinearLayoutManager?, this))
    }

    // Adds a follow or following entry only when the bar is collapsed and the feed has a non-null
    // rank. The follow state is read when the menu is built, so the click sends the opposite of
    // that captured state.
    override fun getMenuNavItems(): java.util.ArrayList<PopupItem> {
        val items = super.getMenuNavItems()
        if (collapsed && dataProvider.hasRank() && dataProvider.rank != null) {
            FlowEvents.instance.let {
                val isFollowing = it.isEnabledFor(dataProvider.rank)
                val text = if (isFollowing)
                    resources.getString(StringIds.following)
                else
                    resources.getString(StringIds.follow)
                items.add(PopupItem(0, DrawableIds.follow_icon, text, null) { view, item, position ->
                    toggleInterest(it, isFollowing, view)
                    menuPopup.dismiss()
                })
            }
        }

        return items
    }

    // Decides whether the feed holds any real content, restores the saved scroll position, and
    // switches between the empty view and the list.
    private fun updateContent() {
        var emptyFeed = true

        // The feed counts as empty when it holds only items of view types 12 and 6
        if (adapter.itemCount > 0) {
            var emptyCount = 0
            var i = 0
            do {
                val type = adapter.getItemViewType(i++)
                if (type == 12 || type == 6) {
                    emptyCount++
                } else {
                    break
                }
            } while (i < adapter.itemCount)

            if (emptyCount < adapter.itemCount) {
                emptyFeed = false
            }
        }

        (recyclerView.layoutManager as LinearLayoutManager?)!!.apply {
            // The article that ScrollTracker saved for this section is looked up in the adapter,
            // and its row is scrolled to the top of the list with no offset.
            val index = adapter.indexOfArticle(viewModel.articlesById[section.id])
            scrollToPositionWithOffset(index, 0)
        }
        findViewById<TextView>(ViewIds.empty_view).apply {
            // Ranked and unranked feeds show different empty messages.
            text = if (dataProvider.hasRank()) {
                context.getString(StringIds.empty_following)
            } else {
                context.getString(StringIds.empty_follow)
            }
            visibility = if (emptyFeed) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        recyclerView.visibility = if (emptyFeed) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    // Replaces the click listener that the base class sets on navIcon. The new listener still
    // calls onClickListener, then drops this section's cached feed and saved article, so the next
    // CategoryView for the section builds a fresh CategoryFeed.
    override fun setNavigationIcon(
            resId: Int,
            searchOverlapsIcon: Boolean,
            isBack: Boolean,
            onClickListener: View.OnClickListener?) {
        super.setNavigationIcon(resId, searchOverlapsIcon, isBack, onClickListener)

        navIcon.setOnClickListener { view ->
            if (onClickListener != null) {
                onClickListener.onClick(view)
            }
            viewModel.commentsById.remove(section.id)
            viewModel.articlesById.remove(section.id)
        }
    }

    private fun postToast() {
        // When handler is null, no toast is posted.
        handler?.post { showToast() }
    }

    private fun showToast() {
        Toast.makeText(context, StringIds.toast_message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Shows or hides the button, and updates its text and click handler only when it becomes
         * visible. The click handler captures isEnabled from that moment and sends its opposite.
         */
        private fun bindFollowButton(eventListener: FlowEvents, categoryView: CategoryView, followButton: Button, visible: Boolean) {
            followButton.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                val isEnabled = eventListener.isEnabledFor(categoryView.dataProvider.rank)
                if (isEnabled) {
                    followButton.text = categoryView.resources.getString(StringIds.following)
                } else {
                    followButton.text = categoryView.resources.getString(StringIds.follow)
                }
                followButton.setOnClickListener { view -> categoryView.toggleInterest(eventListener, isEnabled, view) }
            }
        }

        /**
         * Called from the FlowEvents load callback; all it does is post the toast through the
         * view's handler.
         */
        private fun refreshAfterToggle(categoryView: CategoryView) {
            categoryView.postToast()
        }
    }

    // Asks FlowEvents to set the rank's state to the opposite of isEnabled; the toast follows once
    // load runs its callback.
    private fun toggleInterest(eventListener: FlowEvents, isEnabled: Boolean, listener: View) {
        eventListener.load(dataProvider.rank, !isEnabled, object : Runnable {
            override fun run() {
                refreshAfterToggle(this@CategoryView)
            }
        })
    }

    // Built with the list's layout manager; if that manager is null, position 0 is used.
    private class ScrollTracker internal constructor(
            private val layoutManager: LinearLayoutManager?,
            private val categoryView: CategoryView) : RecyclerView.OnScrollListener() {

        /**
         * Each scroll records the first visible article under the section id. Rows for which
         * getArticleAt returns null leave the previous entry in place.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                val firsVistibleArticle = categoryView.adapter.getArticleAt(firstVisiblePosition)
                if (firsVistibleArticle != null) {
                    categoryView.viewModel.articlesById[categoryView.section.id] = firsVistibleArticle
                }
            }
        }
    }
}
