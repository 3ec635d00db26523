/*
 * Builds a RadioIssueParser from the catalog meta provider of the shared AppContainer instance,
 * read again on every call.
 */
package com.evsanor.pressreader.android.di.component

import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.radio.parser.RadioIssueParser

class MapperModule {

    fun createMapper(): RadioIssueParser {
        return RadioIssueParser(AppContainer.peekInstance().catalogMetaProvider)
    }
}
