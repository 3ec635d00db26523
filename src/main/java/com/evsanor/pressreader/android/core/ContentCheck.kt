package com.evsanor.pressreader.android.core

import com.evsanor.pressreader.android.di.AppContainer

/**
 * Whether this publication's cid is in the collection
 */
fun PublicationConfig.isInCollection()
    = AppContainer.peekInstance().coreServices.oemBuildParams.sampleIssuesCids.contains(cid)
