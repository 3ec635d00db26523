/*
 * Builds the home "For you" feed. When the feed is empty or holds only a footer, toObservable
 * loads the user's interests, then the favourite newspapers for the current service. Each
 * successful newspaper result passes through handleNewspapersResult, which adds the promo
 * placeholder, the newspaper header and carousel, the categories block and the interests block,
 * then emits the list. A Failure, or a missing service, waits one second and loads again. When the
 * feed already has content, it only tries again to add the two carousels. The counts of section
 * items already in `items` decide where those carousels go.
 */
package com.evsanor.pressreader.android.view

import android.view.View
import android.view.ViewGroup
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.catalogsearch.CatalogLoader
import com.evsanor.pressreader.android.catalogsearch.CategoryLoader
import com.evsanor.pressreader.android.core.Resource
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.books.InterestsManager as InterestRepository
import com.evsanor.pressreader.android.core.catalog.CatalogRegistry
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.catalog.createAllFilter
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer as ServiceLocator
import com.evsanor.pressreader.android.home.view.BannerViewHolder
import com.evsanor.pressreader.android.home.view.CategoriesViewHolder
import com.evsanor.pressreader.android.home.view.PublicationsHomeView
import com.evsanor.pressreader.android.home.view.PublicationsHomeViewHolder
import com.evsanor.pressreader.android.hub.model.PublicationData
import com.evsanor.pressreader.android.publications.model.HubItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.CategoryItem as CategoriesItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.FeedEvents
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ListItem as FlowBlock
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFeedSectionItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.HomeFlowModel
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.InterestsItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.PlaceholderItem
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.NewspaperItem as SectionHeaderItem
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.FlowItemHolder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.TextCardHolder
import com.evsanor.pressreader.android.reading.nativeflow.viewholders.ViewHolderFactory
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.PageFlowView
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.ViewMode
import pdf.odyssey.PdfDocumentController
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import java.util.Date
import unnamed.TitleDescriptionItem

class ForYouFlow(
    dataProvider: DataProvider,
    flowCallbacks: FlowCallbacks,
    pdfController: PdfDocumentController?,
    pageSizer: PageSizer?,
    newspaperViewMode: ViewMode?,
    lightMode: Boolean,
    afterLoad2: Runnable?,
) : PageFlowView(
    dataProvider,
    flowCallbacks,
    pdfController,
    pageSizer,
    newspaperViewMode,
    lightMode,
    afterLoad2,
) {
    /**
     * These labels are read once from the application context when the view is built, not on each
     * load.
     */
    private val forYouTitle: String = ServiceLocator.getInstance().appContext.getString(R.string.for_you)
    val newspaperDetailsLabel: String = ServiceLocator.getInstance().appContext.getString(R.string.newspaper_details_label)
    val recommendedInterestsTitle: String = ServiceLocator.getInstance().appContext.getString(R.string.recommended_interests)
    val recommendedInterestsDescription: String = ServiceLocator.getInstance().appContext.getString(R.string.recommended_interests_description)

    private var interestRepository: InterestRepository? = null
    /**
     * Holds the last sorted list given to addNewspaperSection; it stays empty until a newspaper
     * load succeeds.
     */
    var newspapers: List<Publication> = emptyList()
        private set
    private val categoryCache: CategoryLoader = CategoryLoader()
    private val newspaperCatalog: CatalogLoader = CatalogLoader()

    init {
        // Replaces the base factory so the view types handled below get home-specific holders, and
        // every other type falls back to the base factory.
        holderFactory = HomeViewHolderFactory(flowCallbacks)
    }

    private fun insertPromoIfEnabled(flowBlocks: MutableList<FlowBlock>): MutableList<FlowBlock> {
        // The placeholder goes in only when banners are enabled and there are more than four
        // blocks. For example, with 6 blocks it becomes the fifth block. A list of exactly 4
        // blocks gets no placeholder.
        if (ServiceLocator.getInstance().userProvider.isShowingBannersOnHomescreen() && flowBlocks.size > 4)
            flowBlocks.add(4, PlaceholderItem())
        return flowBlocks
    }

    private fun addCategoriesSection(flowBlocks: MutableList<FlowBlock>): MutableList<FlowBlock> {
        var customizedFlowBlocks = flowBlocks
        val categories = categoryCache.categories
        if (categories != null) {
            val categoriesItem = CategoriesItem(
                categories.map { HubItem.Category(it) },
                categoryCache.getImagesUrl()
            )
            // sections already shown count towards the position of the carousel
            var sectionCount = items.count { it.item is HomeFeedSectionItem }
            for (i in customizedFlowBlocks.indices) {
                val item = customizedFlowBlocks[i]
                if (item is HomeFeedSectionItem) sectionCount++
                if (sectionCount == 3) {
                    customizedFlowBlocks.add(i + 1, categoriesItem)
                    break
                }
            }
        }
        return customizedFlowBlocks
    }

    private fun addInterestsSection(flowBlocks: MutableList<FlowBlock>): MutableList<FlowBlock> {
        var customFlowBlocks = flowBlocks
        var interests = interestRepository?.interests
        if (!interests.isNullOrEmpty()) {
            // This works like the categories case but uses a threshold of 4. Both inserts go to i
            // + 1, so the title added second ends up just above the interests carousel.
            var sectionCount = items.count { it.item is HomeFeedSectionItem }
            for (i in customFlowBlocks.indices) {
                val item = customFlowBlocks[i]
                if (item is HomeFeedSectionItem) sectionCount++
                if (sectionCount == 4) {
                    val interestItem = InterestsItem(interestRepository?.interests ?: emptyList())
                    val interestTitle = TitleDescriptionItem(
                        FeedEvents.CollectionType.INTERESTS,
                        recommendedInterestsTitle,
                        recommendedInterestsDescription
                    )
                    customFlowBlocks.add(i + 1, interestItem)
                    customFlowBlocks.add(i + 1, interestTitle)
                    break
                }
            }
        }
        return customFlowBlocks
    }

    private fun addNewspaperSection(
        flowBlocks: MutableList<FlowBlock>,
        newspapers: List<Publication>,
        userService: Service,
    ): MutableList<FlowBlock> {
        CatalogRegistry.getCatalog(userService)
        // Blocks the calling thread until the thumbnail URL arrives, so this must not run on the
        // main thread.
        val url = ServiceContentClient.fetchThumbnailUrl(userService).blockingGet()

        val ptrList = sortNewspapers(newspapers)
        this@ForYouFlow.newspapers = ptrList
        // The header and the carousel are pushed to positions 0 and 1, ahead of everything else. A
        // promo placeholder already placed at index 4 therefore moves to index 6. The last
        // argument marks the header as empty when the sorted list has no items.
        flowBlocks.add(
            0,
            SectionHeaderItem(
                FeedEvents.CollectionType.NEWSPAPER,
                newspaperDetailsLabel,
                "0",
                Date(),
                ptrList.isEmpty(),
            )
        )

        val newspaperItem = PublicationData(
            false,
            url,
            createAllFilter(),
            emptyList(),
            ptrList.map { HubItem.Newspaper(it, true) }
        )
        flowBlocks.add(1, HomeFlowModel(newspaperItem))
        return flowBlocks
    }

    private fun hasInterestsSection(): Boolean {
        return items.any { it.item?.type == 23 }
    }

    private fun hasRecommendedSection(): Boolean {
        return items.any { it.item?.type == 25 }
    }

    private fun retryLoadNewspapers(
        flowBlocks: MutableList<FlowBlock>,
        emitter: ObservableEmitter<MutableList<FlowBlock>>,
    ) {
        // Sleeps on the current thread, drops the cached catalog so the next fetch is not served
        // from it, and then runs the whole load again with the same list and emitter.
        Thread.sleep(1000)
        newspaperCatalog.clearCache()
        loadNewspapers(flowBlocks, emitter)
    }

    private fun retryAddingCarousels(flowBlocks: MutableList<FlowBlock>) {
        // Each carousel is added only when no item of the matching view type is already in the
        // feed. Insertion still depends on the section counts reaching 3 or 4.
        if (!hasInterestsSection())
            addCategoriesSection(flowBlocks)
        if (!hasRecommendedSection())
            addInterestsSection(flowBlocks)
    }

    private fun sortNewspapers(newspapers: List<Publication>): List<Publication> {
        // Newspapers are ordered by the activated-date comparator first, and ties are broken by
        // the sort-key comparator.
        return newspapers.sortedWith(
            NewspaperDao.ActivatedDateComparator()
                .then(NewspaperDao.SortKeyComparator())
        )
    }

    private fun loadNewspapers(
        flowBlocks: MutableList<FlowBlock>,
        emitter: ObservableEmitter<MutableList<FlowBlock>>,
    ) {
        val userService = ServiceLocator.getInstance().account.currentService
        // With no current service, the load waits and retries through retryLoadNewspapers.
        if (userService == null) {
            retryLoadNewspapers(flowBlocks, emitter)
        } else {
            val filter = createFilter(userService)

            // A newspaper result can arrive either as the return value or through the callback, so
            // both paths go to handleNewspapersResult. The fetch is issued from the refresh
            // callback, and again directly when refresh returns categories right away. Each
            // Success that arrives triggers another emission.
            val categories = categoryCache.refresh {
                val newspapers =
                    newspaperCatalog.getNewspapers(filter, true) {
                        handleNewspapersResult(flowBlocks, emitter, it, userService)
                    }
                if (newspapers != null) {
                    handleNewspapersResult(flowBlocks, emitter, newspapers, userService)
                }
            }
            if (categories != null) {
                val newspapers = newspaperCatalog.getNewspapers(filter, true) {
                    handleNewspapersResult(flowBlocks, emitter, it, userService)
                }
                if (newspapers != null) {
                    handleNewspapersResult(flowBlocks, emitter, newspapers, userService)
                }
            }
        }
    }

    private fun handleNewspapersResult(
        flowBlocks: MutableList<FlowBlock>,
        emitter: ObservableEmitter<MutableList<FlowBlock>>,
        newspapers: Resource<List<Publication>>,
        userService: Service,
    ) {
        // Steps run in this order: promo, newspapers at the top, then the carousels, which count
        // sections in the list already built. Results that are neither Success nor Failure are
        // ignored.
        if (newspapers is Resource.Success) {
            insertPromoIfEnabled(flowBlocks)
            addNewspaperSection(flowBlocks, newspapers.value, userService)
            addCategoriesSection(flowBlocks)
            addInterestsSection(flowBlocks)
            emitter.onNext(flowBlocks)
        } else if (newspapers is Resource.Failure) {
            retryLoadNewspapers(flowBlocks, emitter)
        }
    }

    /**
     * Limits the query to the given service's favourites, sorted by date, and uses the service
     * name as the path.
     */
    fun createFilter(service: Service): NewspaperFilter = NewspaperFilter(NewspaperFilter.Mode.Favorites).apply {
        sort = NewspaperFilter.SortOrder.Date
        services = listOf(service)
        title = newspaperDetailsLabel
        path = service.name
    }

    override fun toObservable(flowBlocks: MutableList<FlowBlock>): Observable<MutableList<FlowBlock>> {
        // A new InterestRepository is created only when a service exists; otherwise any earlier
        // one is kept. The loaded interests value is not used in the lambda. addInterestsSection
        // reads them from the repository later. The emitter only receives onNext calls from this
        // class.
        return if (isEmptyOrFooterOnly()) {
            val service = ServiceLocator.getInstance().account.currentService
            if (service != null)
                interestRepository = InterestRepository(service)
            (interestRepository?.loadUserInterests() ?: Single.just(emptyList()))
                .flatMapObservable {
                    Observable.create<MutableList<FlowBlock>> { emitter ->
                        loadNewspapers(flowBlocks, emitter)
                    }
                }
        } else {
            // try to add one more time if there's enough sections now
            retryAddingCarousels(flowBlocks)
            // Emits the given list once, with any carousels added just above.
            Observable.just(flowBlocks)
        }
    }

    override fun onViewRecycled(holder: FlowItemHolder<*>) {
        super.onViewRecycled(holder)
        // Releases the nested publications view's subscriptions and stores its scroll state before
        // the holder is reused.
        if (holder is PublicationsHomeViewHolder) {
            holder.publicationsView.clearSubscriptions()
            holder.saveRecyclerState()
        }
    }

    private class HomeViewHolderFactory(private val listener: FlowCallbacks) :
        ViewHolderFactory() {

        override fun createViewHolder(
            parent: ViewGroup?,
            viewType: Int,
        ): FlowItemHolder<*> {
            // View types 23, 15, 16 and 17 get home holders; any other type is built by the base
            // factory.
            return when (viewType) {
                23 -> CategoriesViewHolder.create(parent!!)
                15 -> TextCardHolder.create(parent)
                16 -> {
                    // Builds the publications carousel with an empty view enabled. Clicking the
                    // empty view calls onHomeFeedReady, item clicks do nothing here, and the
                    // elevation is 2 dp converted to pixels.
                    val view = PublicationsHomeView(parent?.context!!, null)
                    view.isEmptyViewEnabled = true
                    view.listener = object : PublicationsHomeView.Listener {
                        override fun onItemClick(view: View) {
                        }

                        override fun onEmptyViewClick(view: View) {
                            listener.onHomeFeedReady()
                        }
                    }
                    view.elevation = DisplayUtils.dpToPx(2).toFloat()
                    PublicationsHomeViewHolder(view)
                }

                17 -> BannerViewHolder.create(parent!!)
                else -> super.createViewHolder(parent, viewType)
            }
        }
    }
}
