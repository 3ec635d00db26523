/*
 * Builds a country flag image URL by fetching the images base URL for the first filtered service
 * and appending a path whose size depends on screen density.
 */
package com.evsanor.pressreader.android.core.glide

import com.evsanor.pressreader.android.core.catalog.CountryInfo
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.net.ServiceContentClient
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.Single

class FlagUrlProvider {

    fun loadFlagUrls(country: CountryInfo): Single<String> {
        // If no service passes the filter, null is passed to fetchImagesUrl.
        return ServiceContentClient.fetchImagesUrl(AppContainer.peekInstance().subscriptionsProvider.getFilteredServices(true).firstOrNull())
                .map { url -> appendFlagUrl(country, url) }
    }

    private fun appendFlagUrl(country: CountryInfo, url: String): String {
        val size = computeImageSize()
        val countryCode = country.isoCode
        return "$url${flagPath(size, countryCode)}"
    }

    private fun computeImageSize(): Int {
        val density = DisplayUtils.density
        // Thresholds are checked from high to low: density 2.5 gives 64, density 1.0 gives 48 on a
        // tablet and 32 otherwise.
        return when {
            density >= 3.0f -> 96
            density >= 2.0f -> 64
            density > 1.0f || DisplayUtils.isTablet() -> 48
            else -> 32
        }
    }

    //  We need a path like
    //      flags/countries/{size}/{code}.png
    private fun flagPath(size: Int, countryCode: String): String {
        return "flags/countries/$size/$countryCode.png"
    }
}
