/*
 * Pairs a required renewal status with an optional message and an optional BookActiveLicense.
 */
package com.evsanor.pressreader.android.core.catalog.books.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BookRenewLicense(
    val status: RenewalStatus,
    val message: BookRenewLicenseMessage?,
    val license: BookActiveLicense?
)
