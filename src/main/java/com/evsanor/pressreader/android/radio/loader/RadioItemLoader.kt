/*
 * Builds IssueData for the radio feature in one of two ways: loadRadioItem uses a locally stored
 * issue layout, and fetchRadioItem sends a "get-newspaper-radio" service request. The local path
 * groups each page's articles into sections keyed by section name. The remote path sends a
 * cid/date XML body and hands the returned XML to RadioIssueParser. Both Singles pass through the
 * same transformer, which on success reads the saved listening position and opened names from
 * RadioIssueStore into the result. Empty results fail the Single with a RuntimeException instead
 * of emitting an empty issue.
 */
package com.evsanor.pressreader.android.radio.loader

import android.database.Cursor
import android.text.TextUtils
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.article.IssueLayout
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.network.activation.ActivationRequest
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import com.evsanor.pressreader.android.network.client.ServiceClient
import com.evsanor.pressreader.android.radio.model.IssueData
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioPage
import com.evsanor.pressreader.android.radio.model.RadioSection
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser
import com.evsanor.pressreader.android.radio.store.RadioIssueStore
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

class RadioItemLoader(private val requestHelper: ServiceClient,
                      private val mapper: RadioIssueParser) {

    /**
     * Yields "<cid>…</cid><issueDate>yyyy-MM-dd</issueDate>". A new formatter is made on each
     * call, and Locale.US keeps the digits ASCII whatever the device locale.
     */
    private fun buildRequestXml(cid: String?, date: Date?): String =
            String.format("<cid>%s</cid><issueDate>%s</issueDate>", cid,
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date))

    private fun mapResponse(cid: String?, date: Date?, service: Service?, dqResponse: DqResponse): IssueData {
        when {
            // Parses only when the response is a success and both cid and date are present;
            // otherwise the response's DqError exception is thrown, so the Single errors.
            dqResponse.response is ActivationSuccess && cid != null && date != null ->
                return mapper.parseIssue((dqResponse.response as ActivationSuccess).xml, cid, date, service)
            else -> throw (dqResponse.response as DqError).exception
        }
    }

    private fun validateRadioItem(radioItem: IssueData) {
        // In fetchRadioItem this runs after mapping, so a zero article count turns the Single into
        // an error before any state is restored.
        if (radioItem.articleCount == 0) {
            throw RuntimeException("Not valid radio data")
        }
    }

    private fun buildRadioItem(item: MyLibraryItem?, service: Service?): IssueData {
        // The layout is loaded on demand and stored back on the item, so later calls reuse it.
        if (item?.layout == null && item != null) {
            item.layout = IssueLayout.load(item)
        }

        // pageNumber, totalPages and urlPattern start empty; downloaded follows isCompressed and
        // is false when there is no item.
        val data = IssueData.create().apply {
            title = item?.issueId
            this.service = service
            pageNumber = 0
            totalPages = 0
            downloaded = item?.isCompressed ?: false
            urlPattern = ""
        }
        // The LinkedHashMap keeps sections in the order each section name first appears across
        // pages, and that order becomes data.sections.
        val sections = LinkedHashMap<String, RadioSection>()

        item?.layout?.pages
                ?.filter {
                    // This filter has a side effect: every page, including pages with no articles,
                    // is recorded in pageStates under its number, but only pages with articles
                    // reach forEach.
                    data.pageStates.put(it.number, RadioPage(it.number.toString(), it.name,
                            it.bounds.width, it.bounds.height))
                    it.articles?.isNotEmpty() == true
                }
                ?.forEach {
                    val articles = ArrayList<RadioArticle>()
                    // Pages of one section need not be adjacent; a later page appends to the
                    // section created by the first.
                    val existingSection = sections.get(it.section)

                    articles.addAll(it.articles
                            .map { article ->
                                RadioArticle(ServiceConfig.getInstance().value?.radioBaseUrl, article)
                                        .apply {
                                            // This is the title of the section as it stood before
                                            // this page, so articles on the first page of a
                                            // section get a null sectionTitle.
                                            sectionTitle = existingSection?.title
                                        }
                            }
                            .toList())

                    // Example: page 1 (Sports, 2 articles), page 2 (News, 1) and page 3 (Sports,
                    // 3) give two sections, Sports with 5 articles, then News with 1.
                    if (articles.size > 0) {
                        if (existingSection == null) {
                            sections.put(it.section, RadioSection(it.section, articles))
                        } else {
                            existingSection.articles.addAll(articles)
                        }
                    }
                }

        data.sections.addAll(sections.values)
        // Also reached when the item or its layout is null, so loadRadioItem fails rather than
        // emitting an empty issue.
        if (data.sections.isEmpty()) {
            throw RuntimeException("No data")
        }

        return data
    }

    private fun wrapRadioItemSingle(radioItemSingle: Single<IssueData>): Single<IssueData> =
            radioItemSingle.doOnSuccess { radioItem ->
                restoreSavedState(radioItem)
            }

    /**
     * Reads every row the cursor returns: with several rows, the last row's indexes win, while
     * opened names from all rows accumulate in sectionNames.
     */
    private fun restoreSavedState(radioItem: IssueData) {
        val service = radioItem.service
        service?.let {
            // No service or a null cursor means nothing is restored; use closes the cursor
            // afterwards.
            var cursor: Cursor? = RadioIssueStore.getRadioCursor(it.id, radioItem)
            cursor?.use {
                val articlePosition = it.getColumnIndex("current_article")
                val sectionPosition = it.getColumnIndex("current_section")
                val openArticlesPosition = it.getColumnIndex("opened_articles")
                while (it.moveToNext()) {
                    radioItem.articleIndex = it.getInt(articlePosition)
                    radioItem.sectionIndex = it.getInt(sectionPosition)
                    val openedArticles = it.getString(openArticlesPosition)
                    // stored as a bracketed, comma separated list
                    if (!TextUtils.isEmpty(openedArticles) && openedArticles.length > 2) {
                        radioItem.sectionNames.addAll(openedArticles.substring(1, openedArticles.length - 1).split(",").toList())
                    }
                }
            }
        }
    }

    /**
     * Both loaders share this, so the restore runs as a doOnSuccess after the result is built; in
     * fetchRadioItem that is after validation, so invalid data is never restored into.
     */
    private fun restoreStateTransformer(): SingleTransformer<IssueData, IssueData> {
        return SingleTransformer { single -> wrapRadioItemSingle(single) }
    }

    fun loadRadioItem(item: MyLibraryItem?, service: Service?): Single<IssueData> {
        // Builds the issue on a computation thread; exceptions from buildRadioItem arrive as
        // onError.
        return Single.fromCallable { buildRadioItem(item, service) }
                .subscribeOn(Schedulers.computation())
                .compose(restoreStateTransformer())
    }

    fun fetchRadioItem(cid: String?, date: Date?, service: Service?): Single<IssueData> {
        // The mapping runs on whatever thread delivers the response, and observeOn moves
        // validation and restore onto computation threads.
        return requestHelper.sendRequestAsync(
                ActivationRequest(service?.toAnalyticsModel(),
                        "get-newspaper-radio",
                        buildRequestXml(cid, date)))
                .map { dqResponse -> mapResponse(cid, date, service, dqResponse) }
                .observeOn(Schedulers.computation())
                .doOnSuccess { validateRadioItem(it) }
                .compose(restoreStateTransformer())
    }
}
