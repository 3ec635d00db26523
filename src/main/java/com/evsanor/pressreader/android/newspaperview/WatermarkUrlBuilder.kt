/*
 * Builds a watermark string by substituting the account and activation ids into the configured
 * watermarkFormat template.
 */
package com.evsanor.pressreader.android.newspaperview

import com.evsanor.pressreader.android.core.Service
import com.evsanor.pressreader.android.core.config.AppConfig
import com.evsanor.pressreader.android.util.StringTemplate

class WatermarkUrlBuilder(private val readingSettings: AppConfig.ReadingSettings) {

    /**
     * A userId of 0 means no user, so userId 0 with activationId X fills both placeholders with X,
     * while userId 42 puts 42 in {account_id}.
     */
    fun buildUrl(service: Service): String {
        return StringTemplate.substitute(
            readingSettings.watermarkFormat,
            mapOf(
                // Without a user id the activation id stands in for the account
                "{account_id}" to (if (service.userId != 0L) service.userId.toString() else service.activationId),
                "{activation_id}" to service.activationId
            )
        )
    }
}
