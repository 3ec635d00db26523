/*
 * Feeds a ViewPager with up to four publication-detail pages: issues by date, online stories,
 * supplements and regional editions. The set of pages is fixed at construction, and each page view
 * is created on its first instantiateItem and then cached, so destroyItem only detaches it and a
 * later instantiation re-attaches the same instance with its state. Only the issues page follows
 * later data through setNewspapers and setDate; supplements and editions take the view model's
 * current values once, when created.
 */
package com.evsanor.pressreader.android.publications.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.PagerAdapter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.navigation.ActivityResultRouter
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.publications.view.OnlineStoriesView
import com.evsanor.pressreader.android.publications.view.PublicationDetailsView
import com.evsanor.pressreader.android.resources.DimenRes
import com.evsanor.pressreader.android.resources.StringRes
import com.evsanor.pressreader.android.search.viewmodel.PublicationDetailsViewModel
import java.util.Date

class PublicationPagerAdapter(
    private val activity: ActivityResultRouter,
    private val viewLifecycleOwner: LifecycleOwner,
    private val viewModel: PublicationDetailsViewModel,
    showOnlineStories: Boolean,
    showSupplements: Boolean,
    showEditions: Boolean,
) : PagerAdapter() {
    /**
     * Cached page views, null until the pager first instantiates the matching section.
     */
    private var onlineStoriesView: OnlineStoriesView? = null
    private var issueDateView: PublicationDetailsView? = null
    private var supplementsView: PublicationDetailsView? = null
    private var editionsView: PublicationDetailsView? = null

    private val sectionList = mutableListOf<PagerSection>()

    val sections: List<PagerSection>
        get() = sectionList

    private var newspapers: List<HubItem.Newspaper> = emptyList()

    /**
     * IssueDate is always section 0 and the optional sections follow in this order, so with only
     * editions enabled the list is IssueDate, EditionsView and getCount gives 2.
     */
    init {
        sectionList.add(PagerSection.IssueDate)
        if (showOnlineStories) {
            sectionList.add(PagerSection.OnlineStories)
        }
        if (showSupplements) {
            sectionList.add(PagerSection.SupplementsView)
        }
        if (showEditions) {
            sectionList.add(PagerSection.EditionsView)
        }
    }

    private fun createPublicationView(): PublicationDetailsView {
        // The router is cast to Context here and in getPageTitle, so the instance passed in must
        // also be a Context.
        return PublicationDetailsView(activity as Context).apply {
            val resources = context.resources
            setTopOffset(resources.getDimensionPixelOffset(DimenRes.publicationDetailsTopOffset))
            setBottomOffset(resources.getDimensionPixelOffset(DimenRes.publicationDetailsBottomOffset))
            setRecyclerHorizontalPaddings(
                resources.getDimension(DimenRes.publicationDetailsPaddingLeft).toInt(),
                resources.getDimension(DimenRes.publicationDetailsPaddingRight).toInt()
            )
        }
    }

    /**
     * The list is stored even before the issues view exists, so the next instantiateItem can hand
     * it over; an existing view is updated at once.
     */
    fun setNewspapers(newspapers: List<HubItem.Newspaper>) {
        this.newspapers = newspapers
        issueDateView?.setNewspapers(
            newspapers, viewLifecycleOwner, viewModel,
            isPaged = true
        )
    }

    fun setDate(date: Date) {
        // Does nothing until the issues page has been instantiated.
        issueDateView?.scrollToIssueDate(date)
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return sections.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val resources = (activity as Context).resources
        return resources.getString(
            when (sections[position]) {
                // Magazines and books get their own issues title; any other type, including a
                // newspaper not loaded yet, gets the generic one.
                PagerSection.IssueDate -> when (viewModel.newspaper.value?.type) {
                    Publication.PublicationType.Magazine -> StringRes.magazineIssuesTitle
                    Publication.PublicationType.Book -> StringRes.bookIssuesTitle
                    else -> StringRes.issuesTitle
                }

                PagerSection.OnlineStories -> StringRes.onlineStoriesTitle
                PagerSection.EditionsView -> StringRes.editionsTitle
                PagerSection.SupplementsView -> StringRes.supplementsTitle
            }
        )
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        when (sections[position]) {
            PagerSection.IssueDate -> {
                if (issueDateView == null) {
                    issueDateView = createPublicationView()
                }

                // Re-sent on every instantiation so the view receives newspapers set before it
                // existed.
                setNewspapers(newspapers)

                container.addView(issueDateView)
                return issueDateView!!
            }

            PagerSection.SupplementsView -> {
                if (supplementsView == null) {
                    supplementsView = createPublicationView()
                    // Supplements are read once, at creation; the value must be non-null by then,
                    // and later changes do not reach this view.
                    supplementsView?.setNewspapers(
                        viewModel.supplements.value!!, viewLifecycleOwner, viewModel,
                        isPaged = false,
                        isNested = true
                    )
                }
                container.addView(supplementsView)
                return supplementsView!!
            }

            PagerSection.OnlineStories -> {
                // Called each time this page is instantiated, not only when its view is first
                // created.
                viewModel.refreshIfReady()
                if (onlineStoriesView == null) {
                    onlineStoriesView =
                        OnlineStoriesView(activity, viewModel.publicationCid!!).apply {
                            val bottomPadding = container.resources.getDimensionPixelOffset(
                                DimenRes.publicationDetailsBottomOffset
                            )
                            setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding)
                            observeViewModel(viewLifecycleOwner, viewModel)
                        }
                }

                container.addView(onlineStoriesView)
                return onlineStoriesView!!
            }

            PagerSection.EditionsView -> {
                if (editionsView == null) {
                    editionsView = createPublicationView()
                    // Editions keep their titles instead of showing dates and use edition mode;
                    // like supplements they are read once and must be loaded by then.
                    editionsView?.setNewspapers(
                        viewModel.getRegionalEditions().value!!, viewLifecycleOwner, viewModel,
                        isPaged = false,
                        isNested = true,
                        replaceTitleWithDate = false,
                        editionMode = true
                    )
                }
                container.addView(editionsView)
                return editionsView!!
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so a view matches only its own
        // key.
        return view == obj
    }

    enum class PagerSection {
        IssueDate,
        OnlineStories,
        SupplementsView,
        EditionsView
    }

}
