package com.evsanor.pressreader.android.radio.model

import com.evsanor.pressreader.android.core.Service

/**
 * An issue to play: its code (cid followed by the issue date) and the service it is read through.
 */
data class IssueRequest(val issueCode: String, val service: Service)
