/*
 * Tracks read-aloud playback time by measuring wall-clock time between spoken word boundaries, and
 * estimates the time of unspoken text from per-category average word durations held by a
 * SpeechModel. recordPortion adds to elapsedMs and collects per-word timings, and jumpToPortion
 * hands pending timings to the model and recomputes estimatedTotal. findPortionAtTime and seekTo
 * convert between a target time and a portion index with the same estimator, less the running
 * baseline. setPortions must come before recordPortion or seeking, and no estimate is produced
 * until setModel has supplied a model.
 */
package com.evsanor.pressreader.android.readaloud.pacing

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SpeechPacer {
    /**
     * Text of the word now being spoken; the next recordPortion call files the measured time under
     * this key.
     */
    private var currentText = ""
    private val punctuation = ".,:;-/\\()"
    /**
     * Set when the character at the end of the last word is in punctuation; the next measured word
     * length then has 300 ms taken off.
     */
    private var atPunctuation = false
    private var lastTimeMillis = 0L
    /**
     * Holds a start timestamp after markPauseStart, which endPause turns into a pause length;
     * recordPortion subtracts it and resets it to 0.
     */
    private var pauseStartMs = 0L
    var elapsedMs = 0
        private set

    var estimatedTotal = 0
        private set
    /**
     * Sum of measured word lengths since resetBaseline; subtracted from window estimates in
     * findPortionAtTime and seekTo.
     */
    private var baseline = 0L
    /**
     * allTimings keeps every measurement per word text, while pendingTimings keeps only those not
     * yet passed to the model and is cleared in jumpToPortion.
     */
    private val allTimings = mutableMapOf<String, MutableList<Double>>()
    private val pendingTimings = mutableMapOf<String, MutableList<Double>>()
    private var portions = listOf<String>()
    private var portionIndex = 0

    private var model: SpeechModel? = null

    /**
     * Saves the outgoing model's durations before the new one replaces it.
     */
    fun setModel(modelImage: SpeechModel) {
        model?.saveDurations()
        model = modelImage
    }

    private fun currentTime() = System.currentTimeMillis()

    // Sums the average duration of each word's category plus fixed pauses for punctuation.
    private fun estimateDuration(analyzer: TextAnalyzer, durations: Array<Double>): Int {
        // Example: words "the", "<paragraph_pause>", "42" with one period give durations[LETTERS3]
        // + 250 + durations[DIGITS] + 300.
        var duration = 0
        for (word in analyzer.words) {
            when {
                word == "<paragraph_pause>" -> duration += 250
                word == "<article_pause>" -> duration += 2000
                // Numeric words are checked before length, so "12345" counts as DIGITS, not
                // LETTERS5.
                word.toDoubleOrNull() != null || word.toLongOrNull() != null -> {
                    duration += durations[DIGITS].toInt()
                }
                "*~%".contains(word) -> {
                    duration += durations[11].toInt()
                }
                // The range starts at 0, so empty words also fall into LETTERS3.
                word.length in 0..3 -> duration += durations[LETTERS3].toInt()
                word.length in 4..5 -> duration += durations[LETTERS5].toInt()
                word.length in 6..7 -> duration += durations[LETTERS7].toInt()
                word.length in 8..9 -> duration += durations[LETTERS9].toInt()
                word.length in 10..11 -> duration += durations[LETTERS11].toInt()
                word.length in 12..13 -> duration += durations[LETTERS13].toInt()
                word.length in 14..15 -> duration += durations[LETTERS15].toInt()
                word.length in 16..17 -> duration += durations[LETTERS17].toInt()
                else -> duration += durations[LETTERS_GREATHER_17].toInt()
            }
        }
        // Each comma or dash adds 200 ms and each period adds 300 ms on top of the word times.
        duration += (analyzer.commaCount + analyzer.dashCount) * 200
        duration += analyzer.periodCount * 300
        return duration
    }

    // Walks portions forward or backward from the current one until the estimated time passes the target.
    fun findPortionAtTime(time: Long): Int {
        // Returns -1 when no model is set.
        val durations = model?.averageDurations ?: return -1
        var add = 0
        val elapsed = elapsedMs.toLong()
        var duration = 0.toLong()
        var previousDuration = 0.toLong()
        // Going forward, the window of portions grows one at a time from portionIndex until its
        // estimate carries elapsed past time or the last portion is reached. Example: elapsed
        // 1000, time 1500, window estimates 450 then 900; the loop stops at add 2, and 1500 lies
        // 50 from 1450 but 400 from 1900, so add drops to 1.
        if (time > elapsed) {
            while (elapsed + duration < time && portionIndex + add < portions.size - 1) {
                add++
                previousDuration = duration
                duration = (estimateDuration(TextAnalyzer(portions.subList(portionIndex, portionIndex + add).joinToString()), durations) -  baseline)
            }
            // Keeps the result within the last portion index.
            add = min(add, portions.size - 1 - portionIndex)
            if ((abs(time - (elapsed + previousDuration)) < abs(time - (elapsed + duration)))) {
                add--
            }
        } else {
            // Backward mirror: the window grows toward index 0 until elapsed minus its estimate
            // falls below time.
            while (elapsed - duration > time && portionIndex + add > 0) {
                add--
                previousDuration = duration
                duration = (estimateDuration(TextAnalyzer(portions.subList(portionIndex + add, portionIndex).joinToString()), durations) - baseline)
            }
            // Steps forward one when the previous window start lies closer to the target than the
            // current one.
            if ((abs(time - (elapsed - previousDuration)) < abs(time - (elapsed - duration)))) {
                add++
            }
        }
        return portionIndex + add
    }

    fun seekTo(portionIndex: Int) {
        // The portions between the current and target index are estimated as one block, and
        // elapsedMs moves by that estimate less baseline in the seek direction.
        val min = min(portionIndex, this.portionIndex)
        val max = max(portionIndex, this.portionIndex)
        val analyzer = TextAnalyzer(portions.subList(min, max).joinToString())
        val isForward = portionIndex > this.portionIndex
        val durations = model?.averageDurations ?: return
        var finalDuration = (estimateDuration(analyzer, durations) - baseline).toInt()
        // Seeking to portion 0 resets elapsedMs to 0 instead of subtracting.
        if (portionIndex != 0) {
            if (isForward) elapsedMs += finalDuration else elapsedMs -= finalDuration
        } else elapsedMs = 0
        // Also hands pending timings to the model and refreshes estimatedTotal.
        jumpToPortion(portionIndex)
    }

    fun resetBaseline() {
        baseline = 0L
    }

    /**
     * Called at each word boundary, with start and end as character offsets in the current
     * portion. The time since lastTimeMillis, minus any pause length, is the duration of the word
     * that just finished.
     */
    fun recordPortion(text: String, start: Int, end: Int, offset: Int) {
        val time = currentTime()
        val portionDuration = time - (lastTimeMillis + pauseStartMs)
        pauseStartMs = 0

        // Clamped at 0 so the punctuation deduction cannot produce a negative length.
        val wordLength: Long = max(portionDuration - (if (atPunctuation) 300 else 0), 0L)

        // elapsedMs is scaled by the model's paceFactor (1.0 without a model), but baseline adds
        // the unscaled word length.
        elapsedMs += (portionDuration * (model?.paceFactor ?: 1.0)).toInt()
        baseline += wordLength
        lastTimeMillis = time

        // The timing is filed under the previous currentText, since that word is the one just
        // measured.
        if (!allTimings.containsKey(currentText)) {
            allTimings[currentText] = mutableListOf(wordLength.toDouble())
            pendingTimings[currentText] = mutableListOf(wordLength.toDouble())
        } else {
            allTimings[currentText]?.add(wordLength.toDouble())
            pendingTimings[currentText]?.add(wordLength.toDouble())
        }

        val portion = portions[portionIndex]

        // Keeps end at or below the last character index. Example: portion length 10 and end 10
        // give newEnd 9, so the portion[9] lookup below stays in range.
        val newEnd = if (end < portion.length) end else portion.length - 1

        currentText = portion.substring(start, newEnd)
        atPunctuation = punctuation.contains(portions[portionIndex][newEnd])
    }

    fun markPauseStart() {
        pauseStartMs = currentTime()
    }

    /**
     * The index is stored even when it is past the end; the early return then skips the timing
     * flush and estimate.
     */
    fun jumpToPortion(index: Int) {
        portionIndex = index

        if (index >= portions.size) return

        for (key in pendingTimings) {
            // Uses the same category rules as estimateDuration, so stored timings update the
            // averages that the estimator reads.
            val category = when {
                key.key.toDoubleOrNull() != null || key.key.toLongOrNull() != null -> {
                    DIGITS
                }
                ("*~%".contains(key.key)) -> 11
                (key.key.length in 0..3) -> LETTERS3
                (key.key.length in 4..5) -> LETTERS5
                (key.key.length in 6..7) -> LETTERS7
                (key.key.length in 8..9) -> LETTERS9
                (key.key.length in 10..11) -> LETTERS11
                (key.key.length in 12..13) -> LETTERS13
                (key.key.length in 14..15) -> LETTERS15
                (key.key.length in 16..17) -> LETTERS17
                else -> LETTERS_GREATHER_17
            }
            model?.recordWordDurations(category, key.value)
        }
        pendingTimings.clear()
        val durations = model?.averageDurations ?: return
        // estimatedTotal is elapsedMs plus the estimate for every portion from index to the end.
        estimatedTotal = estimateDuration(TextAnalyzer(portions.subList(index, portions.size).joinToString()), durations) + elapsedMs
    }

    /**
     * Starts the clock only on the first call; later calls keep lastTimeMillis but reset elapsedMs
     * and the index.
     */
    fun setPortions(portions: List<String>) {
        portionIndex = 0
        this.portions = portions

        if (lastTimeMillis == 0L) lastTimeMillis = currentTime()
        elapsedMs = 0
        portionIndex = 0
    }

    fun endPause() {
        if (pauseStartMs != 0L) {
            // Turns the stored start timestamp into the pause length; without markPauseStart this
            // does nothing.
            pauseStartMs = currentTime() - pauseStartMs
        }
    }

    fun setPortionIndex(index: Int) {
        // Changes only the index, without flushing timings or updating estimatedTotal as
        // jumpToPortion does.
        portionIndex = index
    }

    /**
     * Category indexes into the model's averageDurations array, shared by estimateDuration and
     * jumpToPortion.
     */
    companion object {
        private const val LETTERS3 = 0
        private const val LETTERS5 = 1
        private const val LETTERS7 = 2
        private const val LETTERS9 = 3
        private const val LETTERS11 = 4
        private const val LETTERS13 = 5
        private const val LETTERS15 = 6
        private const val LETTERS17 = 7
        private const val LETTERS_GREATHER_17 = 8
        private const val DIGITS = 10
    }
}
