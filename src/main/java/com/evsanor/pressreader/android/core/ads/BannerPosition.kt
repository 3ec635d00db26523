/*
 * Maps the position strings used in ad config JSON to enum values; fromPosition needs an exact,
 * case-sensitive match and throws NoSuchElementException when none matches.
 */
package com.evsanor.pressreader.android.core.ads

enum class BannerPosition(val position: String) {
    TOP(position = "top"),
    TOPFIXED(position = "topfixed"),
    INLINE(position = "inline"),
    BOTTOM(position = "bottom"),
    INTERSTITIAL(position = "interstitial");

    companion object {
        fun fromPosition(position: String) =
            values().first { it.position == position }
    }
}
