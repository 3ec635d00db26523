/*
 * Connects a MediaSessionCompat to an audio player and an article source for the radio playback
 * service. Session callbacks drive the player, and a custom init command builds the source from an
 * issue, a shared data provider or a single article, then picks the player type. Each article the
 * source reports as ready is loaded into the player and published as session metadata. Phone
 * calls, audio focus changes and the noisy-audio broadcast all go through the shared pause and
 * resume paths, which keep session activity, the published playback state and foreground status in
 * step. release() unregisters the receiver and the focus listeners once playback ends.
 */
package com.evsanor.pressreader.android.radio.v2.service

import android.annotation.SuppressLint
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.evsanor.pressreader.android.audio.player.AudioPlayer
import com.evsanor.pressreader.android.audio.player.AudioPlayerControls
import com.evsanor.pressreader.android.audio.player.PlayerAdapter
import com.evsanor.pressreader.android.core.article.Article
import com.evsanor.pressreader.android.di.AppContainer
import com.evsanor.pressreader.android.eventbus.RxBus
import com.evsanor.pressreader.android.radio.audio.CallAudioFocus
import com.evsanor.pressreader.android.radio.events.ArticleLoadEvent
import com.evsanor.pressreader.android.radio.events.EmptyState
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader
import com.evsanor.pressreader.android.radio.model.RadioArticle
import com.evsanor.pressreader.android.radio.model.RadioPreconditions
import com.evsanor.pressreader.android.readaloud.queue.ArticlePresenter
import com.evsanor.pressreader.android.readaloud.queue.IssuePresenter
import com.evsanor.pressreader.android.readaloud.queue.RadioArticleQueue
import com.evsanor.pressreader.android.readaloud.queue.ThumbnailLoader
import com.evsanor.pressreader.android.reading.nativeflow.feed.DataProvider
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The lambdas come from the owning service; postNotification is called both for its effect and for
 * the Notification it returns, which startForeground needs.
 */
internal class PlaybackController(
    private val context: Context,
    private val session: MediaSessionCompat,
    private val radioRepository: RadioItemLoader,
    private val stopService: () -> Unit,
    private val postNotification: () -> Notification?,
    private val startForeground: (Notification) -> Unit,
    private val stopForeground: () -> Unit
) : CallAudioFocus.FocusChangeListener {

    /**
     * Null until COMMAND_INIT_RADIO_PROVIDER runs, so every player call before then is a silent
     * no-op.
     */
    private var player: AudioPlayerControls? = null
    /**
     * Also null until the init command runs, and it stays null if the shared object is neither a
     * DataProvider nor an Article.
     */
    private var source: ThumbnailLoader? = null
    private var noisyReceiver: BroadcastReceiver? = null
    /**
     * Set only by the call-state handler and never by audio focus changes; it remembers that
     * playback was running when a call began, so only that playback is resumed afterwards.
     */
    private var pausedByFocus: Boolean = false
    private var currentTrack: RadioArticle? = null
    /**
     * Track length in milliseconds, published with the metadata; it is reset to 0 for each new
     * article until the player reports a length.
     */
    private var duration: Long = 0L

    private val audioFocusHelper = CallAudioFocus(context).also {
        it.setCallStateCallback(FocusChangeHandler())
    }

    init {
        session.setCallback(SessionCallback())

        registerNoisyReceiver()
    }

    /**
     * Unregistering is guarded and the field is nulled, so a second release() does not unregister
     * the same receiver twice.
     */
    fun release() {
        player?.release()

        noisyReceiver?.let {
            context.unregisterReceiver(it)
        }
        noisyReceiver = null
        audioFocusHelper.releaseAudioFocus(context)
        audioFocusHelper.clearCallStateCallback()
        audioFocusHelper.stopListening()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Both transient and permanent loss pause playback and deactivate the session. Regaining
        // focus resumes playback.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            session.isActive = false
            player?.pause()
            // This branch does not release focus, unlike pause(), so the request stays registered
            // and a later AUDIOFOCUS_GAIN can resume playback.
            updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            session.isActive = false
            pause()
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            session.isActive = true
            resume()
        }
        // Runs for every focus change, including values not handled above, so the notification
        // reflects the new session state.
        postNotification()
    }

    /**
     * A Handler built around this callback is handed to whichever player is created, so those
     * message codes reach the session and the source; codes not listed are still reported as
     * handled.
     */
    inner class MessageHandler : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                102 -> source?.nextPage()
                103 -> session.sendSessionEvent("SESSION_CHECK_TTS_INSTALLED", null)
                101 -> session.sendSessionEvent("SESSION_PLAYER_UNKNOWN_ERROR", null)
                105 -> play()
                104 -> session.sendSessionEvent("SESSION_ON_LANGUAGE_INSTALLATION_REQUESTED", null)
                106 -> updateDuration()
            }
            return true
        }
    }

    inner class SessionCallback : MediaSessionCompat.Callback() {

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            // Starting playback on the source appears to act as "previous", since no track index
            // is tracked here.
            source?.startPlayback()
        }

        override fun onStop() {
            super.onStop()
            stopService()
        }

        override fun onCommand(command: String?, bundle: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, bundle, cb)
            if (command == "COMMAND_INIT_RADIO_PROVIDER") {
                // The source is only built once, so repeated init commands are ignored after the
                // first succeeds.
                if (source == null) {
                    val articleId = bundle?.getString("issue_article_id")
                    var listSource: DataProvider? = null

                    // This is true when the bundle is null or has an issue_cid, so a null bundle
                    // takes the issue path, and the else branch always has a non-null bundle.
                    if (bundle?.containsKey("issue_cid") != false) {
                        val dateString = bundle?.getString("issue_date")
                        val date = try {
                            // A missing or unparsable date falls into the catch and becomes the
                            // current moment; for example "20240105" parses, while "2024-01-05"
                            // does not.
                            SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateString)
                        } catch (e: Exception) {
                            Date()
                        }
                        val cid = bundle?.getString("issue_cid")
                        val item = AppContainer.peekInstance().library.findByCidAndDate(cid, date)
                        val service = AppContainer.peekInstance().account.findByName(bundle?.getString("issue_service_name"))
                        val precondition = RadioPreconditions(articleId, bundle?.getInt("issue_page", 0) ?: 0)
                        source = IssuePresenter(item, service, radioRepository, cid, date, precondition)
                    } else {
                        val key = bundle?.getInt("shared_object_key")
                        // The bundle is non-null here (see above), and getInt returns 0 for a
                        // missing key, so the !! cannot throw.
                        val sharedObject = AppContainer.peekInstance().themeHolder.getSharedObject(key!!)
                        when (sharedObject) {
                            is DataProvider -> {
                                listSource = sharedObject
                                val baseUrl = ServiceConfig.getInstance().value?.radioBaseUrl
                                source = RadioArticleQueue(articleId, listSource, baseUrl)
                            }
                            is Article -> source = ArticlePresenter(sharedObject)
                        }
                    }

                    // A source that is already loaded gets a PlayerAdapter; everything else,
                    // including a null source, gets an AudioPlayer, and only AudioPlayer has the
                    // duration lookup and seek clamping used below.
                    player = if (source?.isLoaded == true) {
                        PlayerAdapter(Handler(MessageHandler()))
                    } else {
                        AudioPlayer(Handler(MessageHandler()))
                    }
                    source?.subscribeReady { result ->
                        if (result.reason != EmptyState.instance) {
                            // The duration is cleared before loading so the metadata from the
                            // previous article does not carry over its length; play() or
                            // updateDuration() fills it in later.
                            duration = 0
                            currentTrack = result.article
                            player?.reset()
                            player?.load(context, result.article)
                            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING)
                            publishCurrentMetadata(result.article)
                        }
                    }
                    // The subscription is set up before prepare and before the load event is
                    // posted, so the first ready article is not missed.
                    prepare(false)
                    source?.let { RxBus.getInstance().post(ArticleLoadEvent(it)) }
                    source?.subscribeItems(
                        { source?.reload() },
                        { }
                    )
                }
            } else if (command == "COMMAND_TTS_FORCE_ENGLISH") {
                // The same prepare call as at init, but with the TTS flag set.
                prepare(true)
            }
        }

        override fun onFastForward() {
            super.onFastForward()
            player?.let {
                val position = it.currentPosition
                // Skips 15 seconds ahead. With position 50000 and duration 60000, an AudioPlayer
                // seeks to 60000, while other player types are sent 65000 unchanged.
                val seekTo = position + 15000
                val duration = it.duration
                if (seekTo > duration && it is AudioPlayer) {
                    it.seekTo(duration)
                } else {
                    it.seekTo(seekTo)
                }
                updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            }
        }

        override fun onPause() {
            super.onPause()
            pause()
        }

        override fun onPlay() {
            super.onPlay()
            resume()
        }

        override fun onRewind() {
            super.onRewind()
            player?.let {
                val pos = it.currentPosition
                // Skips 15 seconds back. From position 10000 the target is -5000, which is clamped
                // to 0 only for AudioPlayer.
                var seekTo = pos - 15000
                if (seekTo < 0L && it is AudioPlayer) {
                    seekTo = 0L
                }
                it.seekTo(seekTo)
                updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            }
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            player?.seekTo(pos)
            updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        }

        @SuppressLint("RestrictedApi")
        override fun onSetPlaybackSpeed(speed: Float) {
            super.onSetPlaybackSpeed(speed)
            // The session speed is turned into a whole percentage, so 1.5 becomes 150;
            // updatePlaybackState divides by 100f to report 1.5 again.
            player?.setSpeed((speed * 100).toInt())
            updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // Moving to the next article is left to the source's loading flow rather than the
            // player.
            source?.setLoading(true)
        }
    }

    inner class FocusChangeHandler : CallAudioFocus.CallStateCallback {
        override fun onCallActiveChanged(isCallActive: Boolean) {
            if (isCallActive) {
                // Records whether audio was running when the call started, so a call that arrives
                // while paused does not cause an auto-resume later.
                pausedByFocus = player?.isPlaying == true
                pause()
            } else if (pausedByFocus && !isCallActive) {
                player?.let {
                    if (!it.isPlaying) {
                        resume()
                        pausedByFocus = false
                    }
                }
            }
        }
    }

    /**
     * Reads the player's current length and republishes the metadata so the session shows the new
     * duration.
     */
    private fun updateDuration() {
        duration = player?.duration ?: 0L
        currentTrack?.let { publishCurrentMetadata(it) }
    }

    private fun registerNoisyReceiver() {
        if (noisyReceiver == null) {
            // The broadcast fires when audio output is about to fall back to the speaker, for
            // example when headphones are unplugged, and playback then pauses.
            noisyReceiver = HeadsetDisconnectReceiver {
                pause()
            }

            val filter = IntentFilter()
            filter.addAction("android.media.AUDIO_BECOMING_NOISY")

            context.registerReceiver(noisyReceiver, filter)
        }
    }

    /**
     * Only AudioPlayer can report its length asynchronously; for a PlayerAdapter this does nothing
     * and the duration stays as read.
     */
    private fun enableSeeking() {
        (player as? AudioPlayer)?.obtainDuration { totalDuration ->
            duration = totalDuration
            currentTrack?.let { publishCurrentMetadata(it) }
        }
    }

    /**
     * The duration comes from the field, not the track, so callers set it first.
     */
    private fun publishCurrentMetadata(track: RadioArticle) {
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.articleId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, track.audioUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.newspaperTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.sectionTitle)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, track.image)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build()
        )
    }

    private fun updatePlaybackState(state: Int) {
        // Nothing is published while no player exists.
        player?.let {
            val builder = PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_PAUSE
                )
                .setState(
                    state,
                    it.currentPosition,
                    it.playbackSpeed / 100f,
                    SystemClock.elapsedRealtime()
                )

            session.setPlaybackState(builder.build())

            // A playing player promotes the service to the foreground, but only if a notification
            // was produced. Any other state drops foreground, and the notification is refreshed
            // only on PAUSED, so buffering does not update it.
            if (it.isPlaying) {
                postNotification()?.let { notification ->
                    startForeground(notification)
                }
            } else {
                if (state == PlaybackStateCompat.STATE_PAUSED) {
                    postNotification()
                }
                stopForeground()
            }
        }
    }

    private fun prepare(useTts: Boolean) {
        player?.prepare(context, source?.issueTitle, useTts)
    }

    /**
     * Reached through the player's Handler message rather than from the session, so the duration
     * and focus are set once the player is ready.
     */
    private fun play() {
        val total = player?.duration ?: 0L
        duration = total
        // A duration below one second is not known yet; ask the player to report it
        if (total < 1000) {
            enableSeeking()
        }
        audioFocusHelper.startAudioFocus(context, this@PlaybackController)
        updatePlaybackState(
            if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        )
        currentTrack?.let { publishCurrentMetadata(it) }
    }

    private fun pause() {
        // Focus is released before pausing, so a later focus gain does not reach this controller
        // and resume only happens on an explicit play or after a call.
        audioFocusHelper.releaseAudioFocus(context)
        player?.pause()
        session.isActive = false
        updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }

    private fun resume() {
        // While a call is ringing or active, play requests do nothing; the call-state handler
        // resumes afterwards if it did the pausing.
        if (!audioFocusHelper.isPhoneIdle()) {
            return
        }

        audioFocusHelper.startAudioFocus(context, this@PlaybackController)
        session.isActive = true
        player?.start()
        updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
    }
}
