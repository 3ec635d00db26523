package com.evsanor.pressreader.android.core

/**
 * Adds service, preview, version and schedule settings to IssueInfo.
 */
interface PublicationConfig : IssueInfo {
    val serviceName: String?

    val previewWidth: Int

    val previewHeight: Int

    val previewUrl: String?

    val expungeVersion: String?

    val issueVersion: Int

    val schedule: String?

    fun hasSupplements(): Boolean

    val enableSmart: Boolean

    val isRadioSupported: Boolean
}
