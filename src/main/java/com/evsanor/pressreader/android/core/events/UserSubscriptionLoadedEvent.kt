/*
 * Event pairing a service with the issue access state loaded for its subscription.
 */
package com.evsanor.pressreader.android.core.events

import com.evsanor.pressreader.android.core.IssueAccessState
import com.evsanor.pressreader.android.core.Service

data class UserSubscriptionLoadedEvent(
    val service: Service,
    val status: IssueAccessState
)
