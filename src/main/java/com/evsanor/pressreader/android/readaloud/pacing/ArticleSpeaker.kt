/*
 * Reads an article aloud through Android TextToSpeech one entry at a time, while a SpeechPacer is
 * kept informed of the current position for timing. loadArticle turns the article into a list of
 * sentences with marker entries for silent pauses. speakSentence queues the entry at currentIndex,
 * and the utterance listener's onDone advances the index and queues the next entry until the list
 * ends. Nothing is spoken until the engine's init callback has counted down the latch. Playback
 * then starts unless paused. Playback controls change the shared index and flags under the
 * object's monitor, which onDone also locks.
 */
package com.evsanor.pressreader.android.readaloud.pacing

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.di.util.ErrorCodes
import java.text.BreakIterator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch

class ArticleSpeaker(
        private val context: Context,
        private val language: String,
        private val paceValue: Int,
        private val strictLanguage: Boolean,
        private val callback: SpeechCallback?
) {
    interface SpeechCallback {
        fun onInitialized()
        fun onInitFailed()
        fun onUnsupportedLanguage()
        fun onIndexChanged()
        fun onFinished()
    }


    /**
     * Spoken text plus the "<article_pause>" and "<paragraph_pause>" marker entries, in playback
     * order.
     */
    private val sentences = ArrayList<String>()
    private val baseRate: Float
    /**
     * Its count reaching zero is the readiness flag checked by isInitialized and speakSentence; it
     * is counted down only after a successful init and language check.
     */
    private val readyLatch = CountDownLatch(1)
    private var currentIndex = 0
    private var utteranceId = ""
    private var paused = false
    private var speechRate = paceValue
    /**
     * True once an utterance has been queued; stopSpeaking clears it so that a completion caused
     * by stopping does not advance the index.
     */
    private var speaking = false
    private var locale: Locale? = null
    private lateinit var textToSpeech: TextToSpeech
    private val params = Bundle()
    private var view: SpeechPacer? = null

    init {
        // A strict language setting or an empty code both select English.
        locale = if (strictLanguage || TextUtils.isEmpty(language))
            Locale.ENGLISH
        else
            Locale(language)
        // The system default rate is stored with 100 as normal speed, so 150 gives a baseRate of
        // 1.5; 100 is used when the setting is absent.
        baseRate = Settings.Secure.getInt(context.contentResolver, Settings.Secure.TTS_DEFAULT_RATE, 100) / 100f
        view = setupView()
        textToSpeech = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                callback?.onInitFailed()
                shutdownTts()
                return@TextToSpeech
            }

            // An exception from setLanguage is treated the same as an unsupported language.
            val languageStatus = try { textToSpeech.setLanguage(locale) } catch (e: Throwable) { TextToSpeech.LANG_NOT_SUPPORTED }
            // With strictLanguage the locale is English, so a failing status does not abort init.
            if (!strictLanguage && ErrorCodes.isErrorCode(languageStatus)) {
                shutdownTts()
                callback?.onUnsupportedLanguage()
                return@TextToSpeech
            }
            callback?.onInitialized()
            // Effective rate is baseRate times pace/100, e.g. baseRate 1.5 with pace 80 gives 1.2.
            textToSpeech.setSpeechRate(baseRate * 1.0f * speechRate / 100)
            textToSpeech.stop()
            readyLatch.countDown()
            if (!isPaused()) {
                resume()
            }
        }

        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}

            // Locks the speaker so index changes cannot interleave with pause, seek or load.
            override fun onDone(utteranceId: String) = synchronized(this@ArticleSpeaker) {
                // If the utterance ended because of stopSpeaking, the index is kept and resume
                // replays the same entry.
                if (speaking)
                    currentIndex++

                view?.setPortionIndex(currentIndex)
                if (!isPaused()) {
                    // With 5 entries, finishing the fifth leaves the index at 5, which ends
                    // playback.
                    if (currentIndex == sentences.size && speaking) {
                        callback?.onFinished()
                        return
                    }
                    speakSentence()
                }
            }

            override fun onError(utteranceId: String) {}

            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
                super.onRangeStart(utteranceId, start, end, frame)
                view?.recordPortion(utteranceId, start, end, frame)
            }
        })
    }

    @Synchronized
    fun reset() {
        sentences.clear()
        currentIndex = 0
        stopSpeaking()
    }

    fun getElapsedMillis(): Long = view?.elapsedMs?.toLong() ?: 0

    fun getSpeechRate(): Int = speechRate

    fun getTotalMillis(): Long = view?.estimatedTotal?.toLong() ?: 0

    fun isInitialized(): Boolean {
        return readyLatch.count == 0L
    }

    fun isPaused(): Boolean {
        return paused
    }

    @Synchronized
    fun pause() {
        paused = true
        view?.markPauseStart()
        stopSpeaking()
    }

    @Synchronized
    fun resume() {
        paused = false
        view?.endPause()
        if (isInitialized())
            speakSentence()
    }

    /**
     * Stops playback, asks the pacer which entry covers the given time (0 without a pacer),
     * notifies the callback and resumes from that entry.
     */
    @Synchronized
    fun seekTo(time: Long) {
        paused = true
        pause()
        currentIndex = view?.findPortionAtTime(time) ?: 0
        view?.seekTo(currentIndex)
        callback?.onIndexChanged()
        resume()
    }

    /**
     * Builds the entry list: an article pause, the lead text if any, a paragraph pause, then each
     * line's sentences followed by a paragraph pause; a lead-less article with one line "A. B."
     * yields article pause, paragraph pause, "A. ", "B." and paragraph pause.
     */
    @Synchronized
    fun loadArticle(article: Article) {
        currentIndex = 0
        sentences.clear()
        sentences.add("<article_pause>")
        article.lead?.text?.let { sentences.add(it) }
        sentences.add("<paragraph_pause>")
        val breakIterator = BreakIterator.getSentenceInstance(locale)

        // One id is shared by every utterance of the article: the URL, else the name, else a
        // random UUID.
        utteranceId = article.url ?: article.name ?: UUID.randomUUID().toString()
        article.getLines().forEach {
            breakIterator.setText(it)
            var start = breakIterator.first()
            var end = breakIterator.next()
            // An empty line produces no sentences, only its trailing paragraph pause.
            while (end != BreakIterator.DONE) {
                val sentence = it.substring(start, end)
                sentences.add(sentence)
                start = end
                end = breakIterator.next()
            }
            sentences.add("<paragraph_pause>")
        }

        view?.setPortions(sentences)
        view?.jumpToPortion(currentIndex)
        if (!paused) {
            resume()
        }
    }

    fun setLanguage(languageCode: String) {
        // Falls back to English if building the locale throws; the pacer model is then rebuilt for
        // the new language at the current pace.
        locale = try { Locale(languageCode) } catch (e: Throwable) { Locale.ENGLISH }
        textToSpeech.setLanguage(locale)

        view?.setModel(createModel(getSpeechRate()))
        view?.jumpToPortion(currentIndex)
        callback?.onIndexChanged()
    }

    @Synchronized
    fun setPace(pace: Int) {
        speechRate = pace
        view?.setModel(createModel(pace))
        view?.jumpToPortion(currentIndex)
        callback?.onIndexChanged()
        textToSpeech.setSpeechRate(baseRate * 1.0f * pace / 100)
        // Pausing clears speaking, so the stop does not advance the index and resume restarts the
        // current entry at the new rate.
        pause()
        resume()
    }

    fun shutdown() {
        shutdownTts()
    }

    fun stopSpeaking() {
        speaking = false
        textToSpeech.stop()
    }

    private fun speakSentence() {
        // Does nothing when there is nothing loaded, playback is paused, the engine is not ready,
        // or the index is past the end.
        if (sentences.isEmpty() || paused || readyLatch.count != 0L || currentIndex >= sentences.size)
            return
        val text = sentences[currentIndex]
        view?.resetBaseline()
        view?.jumpToPortion(currentIndex)
        callback?.onIndexChanged()
        // Queue mode 0 is QUEUE_FLUSH, which replaces anything still queued; markers become 250 ms
        // or 2000 ms of silence.
        when (text) {
            "<paragraph_pause>" -> textToSpeech.playSilentUtterance(250, 0, utteranceId)
            "<article_pause>" -> textToSpeech.playSilentUtterance(2000, 0, utteranceId)
            else -> textToSpeech.speak(text, 0, params, utteranceId)
        }

        speaking = true
    }

    private fun createModel(pace: Int): SpeechModel {
        val modelKey = (locale?.language ?: Locale.ENGLISH.language)
        // A pace with no matching PlaybackSpeed value falls back to REGULAR.
        val speed = PlaybackSpeed.values().firstOrNull { it.value == pace } ?: PlaybackSpeed.REGULAR
        return SpeechModel(modelKey, speed,
                context.getSharedPreferences("model_image", Context.MODE_PRIVATE), context.assets)
    }

    private fun setupView(): SpeechPacer {
        val v = SpeechPacer()
        v.setModel(createModel(paceValue))
        return v
    }

    private fun shutdownTts() {
        this.textToSpeech.shutdown()
    }
}
