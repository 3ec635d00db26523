/*
 * Binds a bookmarked set of newspaper pages into one feed row: page thumbnails, a masthead or
 * title, a page count, a date and two click handlers. bindModel first looks the publication up in
 * the catalog by the bookmark's first cid. If a masthead is known, it binds at once. Otherwise it
 * chains a page-set request and an issue-info request and binds on the main thread, or binds with
 * no title or masthead if a request fails. bind clears the thumbnails and disposes any pending
 * request, so a result from an earlier bookmark cannot reach a reused holder.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonElement
import com.evsanor.pressreader.android.DimenIds
import com.evsanor.pressreader.android.DrawableIds
import com.evsanor.pressreader.android.ResIdsMain
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.ViewIds
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.catalog.Publication
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.net.IssueApi
import com.evsanor.pressreader.android.core.net.PageSetService
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.mylibrary.NewspaperInfo
import com.evsanor.pressreader.android.reading.nativeflow.model.Bookmark
import com.evsanor.pressreader.android.reading.nativeflow.model.IssuePage
import com.evsanor.pressreader.android.reading.nativeflow.model.Issue
import com.evsanor.pressreader.android.reading.nativeflow.blocks2.ArticleItem
import com.evsanor.pressreader.android.reading.nativeflow.flows.FlowCallbacks
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSetView
import com.evsanor.pressreader.android.reading.nativeflow.views.PageSizer
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController
import pdf.odyssey.PdfDocumentController

class PageSetViewHolder private constructor(
        itemView: View
) : FlowItemHolder<ArticleItem>(itemView) {

    private val titleView: TextView = itemView.findViewById(ViewIds.page_set_title)
    private val pagesAmountView: TextView = itemView.findViewById(ViewIds.pages_amount)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.page_set_date)
    private val pageSetView: PageSetView = itemView.findViewById(ViewIds.page_set)
    private val contextMenuView: View = itemView.findViewById(ViewIds.image_contextMenu)
    /**
     * Holds the request chain started in bindModel; bind clears it, which also disposes a request
     * still in flight.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Saved in bindModel so the context-menu click can build an Issue; it is null until bindModel
     * has run.
     */
    private var service: Service? = null


    override fun bind() {
        pageSetView.clearImages()
        disposables.clear()
    }

    override fun bindModel(
            service: Service,
            model: ArticleItem,
            listener: FlowCallbacks,
            pdfController: PdfDocumentController?,
            articlePreviewLayoutManager: PageSizer,
            mode: ArticleHtmlController.ViewMode
    ) {
        this.service = service
        val bookmark = model.model
        // The catalog lookup uses firstCid, while the network fallback below uses bookmark.cid.
        AppContainer.peekInstance().catalogMetaProvider.findByCid(bookmark.firstCid).let { newspaperInfo ->
            if (newspaperInfo != null && newspaperInfo.masthead != null) {
                // The masthead image is requested at the masthead_size dimension, in pixels.
                val mastheadUrl = Publication.mastheadUrl(
                    newspaperInfo,
                    titleView.context.resources.getDimensionPixelOffset(DimenIds.masthead_size)
                )
                bindPageSet(
                        bookmark,
                        newspaperInfo.title,
                        mastheadUrl,
                        newspaperInfo.isRightToLeft,
                        listener,
                        articlePreviewLayoutManager
                )

            } else {
                // The page-set reply's "issue" string is the key passed to getIssueInfo, and the
                // issue reply's "Newspaper" object supplies name, direction and masthead. Results
                // are moved to the main thread because the subscriber touches views.
                disposables.add(PageSetService.getPageSet(service, bookmark.cid)
                            .flatMap { jsonElement: JsonElement ->
                                IssueApi.getIssueInfo(service, jsonElement.asJsonObject["issue"].asString)
                            }
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ issue: JsonElement? ->
                            val newspaper = issue!!.asJsonObject["Newspaper"].asJsonObject
                            val rtl = newspaper["IsRightToLeft"].asBoolean
                            val title = newspaper["Name"].asString
                            val qexport = titleView.context.resources.getDimensionPixelOffset(DimenIds.masthead_size)
                            // In night mode the white masthead variant is used; the context is
                            // cast to Activity, and null is passed when it is not one.
                            val mastheadUrl =
                                if (AppContainer.peekInstance().userProvider.isNightMode(titleView.context as? Activity))
                                    Publication.whiteMastheadUrlFromJson(newspaper, qexport)
                                else
                                    Publication.mastheadUrlFromJson(newspaper, qexport)
                            bindPageSet(bookmark, title, mastheadUrl, rtl, listener, articlePreviewLayoutManager)
                        }, { throwable: Throwable ->
                            throwable.printStackTrace()
                            // If either request fails, the row still binds, with no title or
                            // masthead and a left-to-right layout.
                            bindPageSet(bookmark, null, null, false, listener, articlePreviewLayoutManager)
                        })
                )

            }
        }
    }

    private fun bindPageSet(
            bookmark: Bookmark,
            title: String?,
            mastheadUrl: String?,
            rtl: Boolean,
            listener: FlowCallbacks,
            layoutManager: PageSizer
    ) {
        pageSetView.setOuterPaddingNeeded(false)
        // Lays out every bookmarked page against the bookmark's tallest page height, mirrored when
        // rtl is true.
        pageSetView.layoutPages(
                bookmark.pages,
                bookmark.maxPageHeight,
                rtl,
                false,
                listener,
                layoutManager
        )
        ArticleCardBinder.loadIssueImage(title, mastheadUrl ,titleView)

        // Picks the singular or plural format by page count and fills in the count; for example, 3
        // pages uses the plural string formatted with 3.
        pagesAmountView.run {
            if (bookmark.pages.size == 1)
                context.getString(StringIds.article_flow_bookmarks_page_set_page_amount)
            else
                context.getString(StringIds.article_flow_bookmarks_page_set_pages_amount)
        }.let { format ->
            String.format(format, bookmark.pages.size)
        }.also { amount ->
            pagesAmountView.text = amount
        }


        // setPadding runs inside the argument expression, before the background is applied.
        // Several pages get the stacked background plus 2dp right and bottom padding; a single
        // page gets no padding and a transparent background.
        pageSetView.setBackgroundResource(
            if (bookmark.pages.size > 1) {
                pageSetView.setPadding(0, 0, DisplayUtils.dpToPx(2), DisplayUtils.dpToPx(2))

                DrawableIds.page_set_stack_background
            }
            else {
                pageSetView.setPadding(0, 0, 0, 0)

                android.R.color.transparent
            }
        )

        // Expects at least one page and a first page that is an IssuePage; the subtitle shows that
        // page's date.
        subtitleView.text = (bookmark.pages[0] as IssuePage).displayDate

        // Opens the newspaper at the first page, using its cid, its issueDate parsed with
        // compactDateFormat, and its page number. Any exception from the cast, the null checks or
        // the parse is swallowed, and then the click does nothing.
        itemView.setOnClickListener {
            try {
                val issuePage: IssuePage? = bookmark.pages[0] as IssuePage
                val selectedNewspaper = NewspaperInfo().apply {
                    cid = issuePage!!.cid
                    date = IssuePage.compactDateFormat!!.parse(issuePage.issueDate)
                    pageNumber = issuePage.pageNumber
                }
                listener.onNewspaperSelected(selectedNewspaper, true)
            } catch (ex: Exception) {
                // pass
            }
        }

        contextMenuView.setOnClickListener {
            // The saved service is passed along with the bookmark inside a new Issue.
            listener.onItemClicked(Issue(bookmark, service), contextMenuView)
        }

    }

    companion object Factory {

        /**
         * Inflates page_set_item with attachToRoot false: the parent only supplies layout params,
         * and the view is not added to it here.
         */
        fun create(parent: ViewGroup?): PageSetViewHolder {

            val view = LayoutInflater.from(parent?.context)
                    .inflate(ResIdsMain.page_set_item, parent, false)

            return PageSetViewHolder(view)
        }
    }

}
