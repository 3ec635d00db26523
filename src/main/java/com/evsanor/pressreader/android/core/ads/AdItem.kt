/*
 * Models one ad unit read from a JSON config entry and turns it back into JSON. fromJson picks a
 * subclass from the placement and position strings. Inline article ads also carry an inline
 * position, and interstitial article ads carry frequency counts and a list of sizes. Every other
 * combination becomes a plain unit. Each subclass builds its own JSON in toJson, which toString
 * also uses, so the printed form has the same keys that fromJson reads.
 */
package com.evsanor.pressreader.android.core.ads

import com.google.gson.JsonObject

sealed class AdItem(
    val unitId: String,
    val placement: BannerPlacement,
    val position: BannerPosition
) {

    class StandardAdUnit(
        unitId: String,
        placement: BannerPlacement,
        position: BannerPosition
    ) : AdItem(unitId, placement, position) {
        override fun toJson(): JsonObject = JsonObject().apply {
            addProperty("unitId", unitId)
            addProperty("placement", placement.placement)
            addProperty("position", position.position)
        }
    }

    class InlineAdUnit(
        unitId: String,
        placement: BannerPlacement,
        position: BannerPosition,
        val inlinePosition: Int
    ) : AdItem(unitId, placement, position) {
        override fun toJson(): JsonObject = JsonObject().apply {
            addProperty("unitId", unitId)
            addProperty("placement", placement.placement)
            addProperty("position", position.position)
            addProperty("inlinePosition", inlinePosition)
        }
    }

    class InterstitialAdUnit(
        unitId: String,
        placement: BannerPlacement,
        position: BannerPosition,
        val interstitialFirst: Int,
        val interstitialBetween: Int,
        val interstitialPerSession: Int,
        val interstitialSizes: List<Pair<Int, Int>>
    ) : AdItem(unitId, placement, position) {
        /**
         * Position is not written here; fromJson treats a missing position key as INTERSTITIAL, so
         * an ARTICLE entry built from this JSON maps back to this class.
         */
        override fun toJson(): JsonObject = JsonObject().apply {
            addProperty("unitId", unitId)
            addProperty("placement", placement.placement)
            addProperty("interstitialFirst", interstitialFirst)
            addProperty("interstitialBetween", interstitialBetween)
            addProperty("interstitialPerSession", interstitialPerSession)
            // Sizes are written in the same comma-separated form that fromJson splits, e.g. [(300,
            // 250), (320, 480)] gives "300x250,320x480".
            addProperty(
                "interstitialSizes",
                interstitialSizes.map { "${it.first}x${it.second}" }.joinToString(",")
            )
        }
    }

    /**
     * Each subclass overrides this, and the base version returns an empty object.
     */
    open fun toJson(): JsonObject = JsonObject()

    companion object {
        fun fromJson(attributes: JsonObject): AdItem {
            // fromPlacement uses first, so an unknown placement string throws
            // NoSuchElementException and the whole entry fails.
            val placement = BannerPlacement.fromPlacement(attributes["placement"].asString)
            val position = if (attributes.has("position")) {
                BannerPosition.fromPosition(attributes["position"].asString)
            } else {
                BannerPosition.INTERSTITIAL
            }

            // The inline and interstitial subclasses are chosen only for ARTICLE placement; an
            // inline or interstitial position under any other placement falls through to
            // StandardAdUnit.
            return if (position == BannerPosition.INLINE &&
                placement == BannerPlacement.ARTICLE
            ) {
                val unitId = attributes["unitId"].asString
                val inlinePosition = attributes["inlinePosition"].asInt
                InlineAdUnit(unitId, placement, position, inlinePosition)
            } else if (position == BannerPosition.INTERSTITIAL &&
                placement == BannerPlacement.ARTICLE
            ) {
                val unitId = attributes["unitId"].asString
                val interstitialFirst = attributes["interstitialFirst"].asInt
                val interstitialBetween = attributes["interstitialBetween"].asInt
                val interstitialPerSession = attributes["interstitialPerSession"].asInt
                // Comma-separated list of "<int>x<int>" pairs
                val sizeList = attributes["interstitialSizes"].asString.split(",").map {
                    // "300x250" splits into ["300", "250"] and becomes 300 to 250; a part without
                    // "x", or with non-numeric text, throws.
                    val sizeValues = it.split("x")
                    sizeValues[0].toInt() to sizeValues[1].toInt()
                }

                InterstitialAdUnit(
                    unitId,
                    placement,
                    position,
                    interstitialFirst,
                    interstitialBetween,
                    interstitialPerSession,
                    sizeList
                )
            } else {
                val unitId = attributes["unitId"].asString
                StandardAdUnit(unitId, placement, position)
            }
        }
    }

    override fun toString(): String = toJson().toString()
}
