/*
 * Wraps one lazily created MediaPlayer for radio articles and reports player events to the
 * supplied Handler as Messages with fixed what codes. Callers call prepare to create and wire the
 * player, then load to set a data source and prepare asynchronously. onPrepared then starts
 * playback, applies the user's stored playback rate and posts a message. For an article whose
 * source is incomplete and longer than TIME_LIMIT_MS, getDuration reports the limit, and a
 * countdown timer stops playback at that position and goes through onCompletion as if the media
 * had ended. Most player calls swallow exceptions and fall back to 0 or false.
 */
package com.evsanor.pressreader.android.audio.player

import android.annotation.TargetApi
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.text.TextUtils
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.di.util.observeDuration
import com.evsanor.pressreader.android.radio.model.RadioArticle
import io.reactivex.disposables.Disposable

class AudioPlayer(private val handler: Handler) : AudioPlayerControls, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

    private var mediaPlayer: MediaPlayer? = null
    private var currentArticle: RadioArticle? = null
    /**
     * Speed is a percentage: 100 is normal, and 150 becomes 1.5f in setSpeed.
     */
    private var playbackSpeed: Int = 100
    /**
     * Ticks every 500 ms for 16 s, one second past the limit, so the position check has a chance
     * to see 15000 ms; start and seekTo only restart it while playback is limited.
     */
    private val durationTimer = object: CountDownTimer(16000, 500) {
        override fun onFinish() {
        }

        override fun onTick(millisUntilFinished: Long) {
            // Once the position reaches the limit, the timer is cancelled and the player stopped,
            // then onCompletion posts the same message a natural end would.
            if (getCurrentPosition() >= TIME_LIMIT_MS) {
                cancel()
                mediaPlayer?.stop()
                mediaPlayer?.let {
                    onCompletion(it)
                }
            }
        }
    }
    /**
     * Holds the duration subscription from obtainDuration; each call replaces it, and release
     * disposes it.
     */
    private var disposable: Disposable? = null

    // playback of incomplete articles is cut at TIME_LIMIT_MS
    private val shouldLimitPlayback: Boolean
        get() {
            val sourceArticle = currentArticle?.sourceArticle

            // Example: an incomplete article of 40000 ms is limited, but one of 12000 ms is not,
            // and neither is any complete article. A missing player counts as duration 0, so there
            // is no limit.
            return sourceArticle != null && !sourceArticle.isComplete && (mediaPlayer?.duration ?: 0) > TIME_LIMIT_MS
        }

    override fun getPlaybackSpeed(): Int = playbackSpeed

    @TargetApi(Build.VERSION_CODES.M)
    override fun setSpeed(value: Int) {
        // The value is stored even on older API levels or when applying it fails, so
        // getPlaybackSpeed returns what was requested.
        playbackSpeed = value

        val mediaPlayer = this.mediaPlayer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer?.let {
                try {
                    // Example: value 125 gives speed 1.25f.
                    it.playbackParams = PlaybackParams().setSpeed(value * 1f / 100f)
                } catch (e: IllegalStateException) {
                    // would happen when setPlaybackSpeed is called
                    // while player's not prepared yet
                }
            }
        }
    }

    override fun prepare(context: Context, language: String, resume: Boolean) {
        // The player is created only once; later calls keep the existing instance and its
        // listeners.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // The partial wake lock keeps the CPU running while audio plays with the screen
                // off.
                setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                setOnErrorListener { mediaPlayer, what, extra ->
                    onPlayerError(mediaPlayer, what, extra)
                }
                setOnCompletionListener(this@AudioPlayer)
                setOnPreparedListener(this@AudioPlayer)
                setOnBufferingUpdateListener(this@AudioPlayer)
            }
        }
    }

    override fun load(baseContext: Context, article: RadioArticle) {
        currentArticle = article
        // If prepare was not called first, mediaPlayer is still null and nothing is loaded, but
        // the article is recorded either way, so shouldLimitPlayback and obtainDuration see it.
        mediaPlayer?.setDataSource(baseContext, Uri.parse(article.audioUrl))
        mediaPlayer?.prepareAsync()
    }

    override fun getCurrentPosition(): Long = try {
        // A null player, or one in an invalid state, yields 0 instead of an exception.
        mediaPlayer!!.currentPosition.toLong()
    } catch (e: Throwable) {
        0L
    }

    override fun getDuration(): Long {
        // A limited article reports exactly 15000 ms, so callers see the cut point as the end.
        if (shouldLimitPlayback) {
            return TIME_LIMIT_MS
        }
        return try {
            mediaPlayer!!.duration.toLong()
        } catch (e: Throwable) {
            0L
        }
    }

    override fun isPlaying(): Boolean = try {
        mediaPlayer!!.isPlaying
    } catch (e: Throwable) {
        false
    }

    /**
     * Gets the duration from the audio URL through observeDuration rather than from the player,
     * with the same cap for incomplete articles; does nothing when there is no article or its URL
     * is empty.
     */
    fun obtainDuration(durationObtained: (Long) -> Unit) {
        currentArticle?.let {
            if (!TextUtils.isEmpty(it.audioUrl)) {
                disposable?.dispose()
                disposable = observeDuration(it.audioUrl ?: "") {
                    // Unlike shouldLimitPlayback, this checks only isComplete; a missing source
                    // article means no limit.
                    val needLimit = currentArticle?.sourceArticle?.isComplete?.not() ?: false
                    if (needLimit && it > TIME_LIMIT_MS) {
                        durationObtained(TIME_LIMIT_MS)
                    } else {
                        durationObtained(it)
                    }
                }
            }
        }
    }

    private fun onPlayerError(mPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // Only an unknown error with extra -1 resets the player and posts message 101; every other
        // error returns true, marking it handled.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
            mPlayer.reset()
            // report the failed source to the handler
            handler.sendMessage(Message.obtain(null, 101))
            return false
        }
        return true
    }

    override fun onCompletion(mp: MediaPlayer) {
        handler.sendMessage(Message.obtain(null, 102))
    }

    override fun onPrepared(mp: MediaPlayer) {
        start()
        // The stored user rate is read again on each prepare, so every newly loaded article plays
        // at it.
        setSpeed(AppContainer.peekInstance().userProvider.getPlaybackRate())
        handler.sendMessage(Message.obtain(null, 105))
    }

    override fun pause() {
        // Cancelling stops the limit check while paused; start restarts it with a fresh 16 s
        // window.
        durationTimer.cancel()
        try {
            mediaPlayer?.pause()
        } catch (e: Throwable) {
        }
    }

    override fun release() {
        durationTimer.cancel()
        disposable?.dispose()
        disposable = null
        try {
            mediaPlayer?.release()
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns the player to the idle state, where load can set a new data source; the timer keeps
     * running here.
     */
    override fun reset() {
        try {
            mediaPlayer?.reset()
        } catch (e: Throwable) {
        }
    }

    override fun start() {
        if (shouldLimitPlayback) {
            durationTimer.start()
        }
        try {
            mediaPlayer?.start()
        } catch (e: Throwable) {
        }
    }

    override fun seekTo(value: Long) {
        // Seeking restarts the timer, so the check runs for another 16 s from the new position.
        if (shouldLimitPlayback) {
            durationTimer.cancel()
            durationTimer.start()
        }
        try {
            // The position is truncated to Int because MediaPlayer.seekTo takes milliseconds as an
            // Int.
            mediaPlayer?.seekTo(value.toInt())
        } catch (e: Throwable) {
        }
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {

    }

    companion object {
        /**
         * Fifteen seconds, the cut point for incomplete articles.
         */
        private const val TIME_LIMIT_MS = 15000L
    }
}
