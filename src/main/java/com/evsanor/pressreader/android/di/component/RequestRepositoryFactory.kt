/*
 * Wraps a ServiceClient and a RadioIssueParser into a RadioItemLoader; every call builds a new
 * loader and nothing is cached.
 */
package com.evsanor.pressreader.android.di.component

import com.evsanor.pressreader.android.network.client.ServiceClient
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser

class RequestRepositoryFactory {

    fun createRequestRepository(requestHelper: ServiceClient, mapper: RadioIssueParser): RadioItemLoader {
        return RadioItemLoader(requestHelper, mapper)
    }
}
