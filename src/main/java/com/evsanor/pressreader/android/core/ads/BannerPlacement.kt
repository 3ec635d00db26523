/*
 * Maps the placement strings used in ad config JSON to enum values; fromPlacement throws
 * NoSuchElementException when no value's string matches exactly.
 */
package com.evsanor.pressreader.android.core.ads

enum class BannerPlacement(val placement: String) {
    HOME(placement = "home"),
    EXPLORE(placement = "explore"),
    DOWNLOADED(placement = "downloaded"),
    ARTICLE(placement = "article");

    companion object {
        fun fromPlacement(placement: String) = values().first { it.placement == placement }
    }
}
