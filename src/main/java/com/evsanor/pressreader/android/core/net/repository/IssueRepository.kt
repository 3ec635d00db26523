/*
 * Wraps two issue network calls in Single streams and turns their DqResponse results into domain
 * objects. Each public method fetches through the request source and parses the XML on success.
 * Otherwise it throws the carried exception inside map, so a failure arrives as the Single's
 * error. Results are delivered on the IO scheduler.
 */
package com.evsanor.pressreader.android.core.net.repository

import com.evsanor.pressreader.android.core.GetIssuesResponse
import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.net.injection.IssueRequests
import com.evsanor.pressreader.android.core.net.issueaccess.IssueAccessStatus
import com.evsanor.pressreader.android.core.net.parser.IapResponseParser
import com.evsanor.pressreader.android.core.net.parser.IssuesParser
import com.evsanor.pressreader.android.iap.IapData
import com.evsanor.pressreader.android.network.activation.ActivationSuccess
import com.evsanor.pressreader.android.network.activation.DqError
import com.evsanor.pressreader.android.network.activation.DqResponse
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Date

class IssueRepository internal constructor(
    private val dqDataSource: IssueRequests,
    private val xmlToGetIssuesMapper: IssuesParser,
    private val xmlNodeToIssueAccessStatusMapper: IapResponseParser
) {
    private fun mapIssuesResponse(
        response: DqResponse,
        date: Date,
        iapData: IapData?,
        service: Service,
        includeSupplement: Boolean,
        skipDownload: Boolean
    ): GetIssuesResponse {
        // Only two outcomes are handled. Success XML goes to the issues parser, and anything else
        // is treated as DqError, whose exception is thrown.
        return when (val networkResponse = response.response) {
            is ActivationSuccess -> {
                // The sku of iapData, or null when iapData is null, fills two parser arguments
                // alike.
                xmlToGetIssuesMapper.parse(
                    networkResponse.xml,
                    date,
                    iapData?.sku,
                    iapData?.sku,
                    service,
                    includeSupplement,
                    skipDownload
                )
            }
            else -> throw (networkResponse as DqError).exception
        }
    }

    fun getIssueAccessStatus(cid: String, date: Date?, service: Service): Single<IssueAccessStatus> {
        // Without a date no request is made. The result is an immediate status with access denied
        // and an empty product list.
        return date?.let {
            dqDataSource.fetchIssues(cid, it, service)
                .map { mapAccessStatusResponse(it) }
                .observeOn(Schedulers.io())
        } ?: Single.just(IssueAccessStatus(false, arrayListOf()))
    }

    fun getIssues(
        cid: String,
        date: Date,
        includeSupplement: Boolean,
        service: Service,
        iapData: IapData?,
        skipDownload: Boolean
    ): Single<GetIssuesResponse> {
        // The arguments given to the fetch are reused when mapping, so the parser sees the same
        // date and flags as the request.
        return dqDataSource.fetchIssuesWithPurchase(cid, date, includeSupplement, service, iapData, skipDownload)
            .map { mapIssuesResponse(it, date, iapData, service, includeSupplement, skipDownload) }
            .observeOn(Schedulers.io())
    }

    /**
     * Same success-or-throw rule as mapIssuesResponse, but it parses into an access status.
     */
    private fun mapAccessStatusResponse(response: DqResponse): IssueAccessStatus {
        return when (val networkResponse = response.response) {
            is ActivationSuccess -> xmlNodeToIssueAccessStatusMapper.parse(networkResponse.xml)
            else -> throw (networkResponse as DqError).exception
        }
    }

}
