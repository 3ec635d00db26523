/*
 * Holds twelve running duration totals and sample counts for one language and pace, stored under a
 * key of the form "model_<language>_<pace>". The init block loads averages from preferences, or
 * from the JSON asset of the same name. Each loaded average is weighted as 100 samples, so new
 * word timings added by recordWordDurations shift it only gradually. saveDurations writes the
 * current averages back. Any load failure or wrong length leaves zero totals with count 1.
 */
package com.evsanor.pressreader.android.readaloud.pacing

import android.content.SharedPreferences
import android.content.res.AssetManager
import com.google.gson.Gson
import com.google.gson.JsonArray

class SpeechModel(
        private val language: String, val pace: PlaybackSpeed,
        private val prefs: SharedPreferences, private val assets: AssetManager) {
    private val modelKey = "model_${language}_${pace.value}"
    private val durations: Array<Double> = Array(12) { 0.0 }
    private val counts: Array<Int> = Array(12) { 0 }
    private var loaded = false
    /**
     * For example, a pace value of 125 gives 1.25.
     */
    val paceFactor: Double by lazy {
        pace.value / 100.toDouble()
    }

    init {
        try {
            val stringModel = prefs.getString(modelKey, null)?.split(",")
                    ?: readAssetModel()
            if (stringModel.size != 12)
                throw RuntimeException("Not valid model")

            repeat(12) {
                // A stored 0.3 becomes a total of 30 over 100 samples; recording two words summing
                // 0.9 gives 30.9/102, about 0.303.
                durations[it] = stringModel[it].toDouble() * 100
                counts[it] = 100
            }

            loaded = true
        } catch (e: Exception) {
            repeat(12) {
                durations[it] = 0.0
                counts[it] = 1
            }
        }
    }

    private fun readAssetModel(): List<String> {
        return assets.open("$modelKey.json").bufferedReader().use {
            val array = Gson().fromJson(it, JsonArray::class.java)
            return array.map { e ->
                e.toString()
            }
        }
    }

    val averageDurations: Array<Double>
        get() {
            // Guards against a zero count, although init never leaves one.
            return Array(12) { durations[it] / if (counts[it] == 0) 1 else counts[it] }
        }

    fun saveDurations() {
        val durationsAsString = durations.indices.map {
            durations[it] / counts[it]
        }.joinToString()
        prefs.edit().putString(modelKey, durationsAsString).apply()
    }

    fun recordWordDurations(i: Int, wordsLen: List<Double>) {
        counts[i] += wordsLen.size
        durations[i] += wordsLen.sum()
    }
}
