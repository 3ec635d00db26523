package com.evsanor.pressreader.android.radio.v2.service

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.s

/**
 * Connects to the media browser service given by its component and exposes the session's
 * playback state, metadata and custom events as live data.
 */
class RadioPlaybackController(
    context: Context,
    serviceComponent: ComponentName
) {

    /** True once the underlying [MediaControllerCompat] is registered and ready. */
    val isConnected: s<Boolean> = s<Boolean>().apply {
        // Starts false so observers see a disconnected state before the browser connects.
        m(false)
    }

    /** Latest [PlaybackStateCompat] reported by the service. */
    val playbackState: s<PlaybackStateCompat> = s<PlaybackStateCompat>().apply {
        // Seeded with the default state, so observers have a value before the first real state
        // arrives.
        m(DEFAULT_PLAYBACK_STATE)
    }

    /** Latest [MediaMetadataCompat] reported by the service. */
    val metadata: s<MediaMetadataCompat> = s<MediaMetadataCompat>().apply {
        m(DEFAULT_METADATA)
    }

    /** Set when the session reports an unknown player error. */
    val playerErrorFlag: s<Boolean> = s<Boolean>().apply {
        m(false)
    }

    /** Posted when the session asks for a TTS installation check. */
    val ttsCheckRequested = s<Boolean>()

    /** Posted when the session asks for a TTS language installation. */
    val languageInstallRequested = s<Boolean>()

    /** Duration of the current item, taken from its metadata. */
    val duration = s<Int>()

    /** Playback position in seconds, refreshed while playing. */
    val position = s<Int>()

    private val browser: MediaBrowserCompat
    private val connectionCallback = BrowserConnectionCallback(context)

    /**
     * Stays null until the browser connects, so sendCommand and disconnect do nothing before then.
     */
    var mediaController: MediaControllerCompat? = null
        private set

    init {
        browser = MediaBrowserCompat(
            context,
            serviceComponent,
            connectionCallback,
            null
        )
        browser.a()
    }

    /** Disconnects the browser and calls the controller's transport controls. */
    fun disconnect() {
        browser.b()
        mediaController?.e()?.i()
    }

    /** Sends a command to the session without a result receiver. */
    fun sendCommand(command: String, args: Bundle) {
        mediaController?.h(command, args, null)
    }

    /** Subscribes to [parentId] children updates against the underlying browser. */
    fun subscribe(parentId: String, callback: MediaBrowserCompat.m) {
        browser.d(parentId, callback)
    }

    private inner class BrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.c_2() {

        private val controllerCallback = ControllerCallback()

        override fun a() {
            // Built on every connection, so the controller and its callback are re-registered
            // after a reconnect.
            val controller = MediaControllerCompat(context, browser.c())
            controller.f(controllerCallback).also {
                // Runs the controller's current metadata and state through the callback's own
                // handlers, so observers don't wait for the first change.
                controllerCallback.d(controller.b())
                controllerCallback.e(controller.c())
                mediaController = controller
                // Set only after mediaController is assigned.
                isConnected.m(true)
            }
        }

        override fun b() {
            isConnected.m(false)
        }

        override fun c() {
            isConnected.m(false)
        }
    }

    private inner class ControllerCallback : MediaControllerCompat.a() {

        /**
         * Repeated position updates are posted on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var lastPlaybackState: PlaybackStateCompat? = null

        override fun f(queue: List<MediaSessionCompat.QueueItem>?) {
        }

        override fun d(metadata: MediaMetadataCompat?) {
            // Duration comes from the incoming metadata even when that metadata is then replaced
            // by the default.
            metadata?.let {
                duration.m(
                    it.f(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
                )
            }
            this@RadioPlaybackController.metadata.m(
                if (metadata?.h(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == null) {
                    DEFAULT_METADATA
                } else {
                    metadata
                }
            )
        }

        override fun e(state: PlaybackStateCompat?) {
            lastPlaybackState = state
            // Only a playing state starts the one-second position loop.
            if (state?.g() == PlaybackStateCompat.STATE_PLAYING) {
                updatePosition()
            }
            this@RadioPlaybackController.playbackState
                .m(state ?: DEFAULT_PLAYBACK_STATE)
        }

        override fun i() {
            // Treated the same as losing the browser connection: isConnected turns false.
            connectionCallback.c()
        }

        override fun j(event: String?, extras: Bundle?) {
            super.j(event, extras)
            // Other events are ignored; these flags are set to true here and never reset.
            when (event) {
                "SESSION_CHECK_TTS_INSTALLED" -> ttsCheckRequested.p(true)
                "SESSION_PLAYER_UNKNOWN_ERROR" -> playerErrorFlag.p(true)
                "SESSION_ON_LANGUAGE_INSTALLATION_REQUESTED" ->
                    languageInstallRequested.p(true)
            }
        }

        /**
         * Recomputes the playback position in seconds. While the state is [PlaybackStateCompat.STATE_PLAYING]
         * the method schedules itself to run again in 1 second; while buffering, the position
         * is reset to 0.
         */
        private fun updatePosition() {
            // Local copy so the smart cast holds across the reads below.
            val localState = lastPlaybackState
            if (localState?.g() == PlaybackStateCompat.STATE_PLAYING) {
                // If c() is 2,000 ms behind the clock, f() is 5,000 and d() is 1.0, the position
                // is 7,000 ms, which gives 7 seconds.
                val timeDiff = SystemClock.elapsedRealtime() - localState.c()
                val currentPosition = localState.f() +
                    timeDiff * localState.d()
                position.m(Math.round(currentPosition / 1000))
            }
            // The loop stops on its own once the latest state is no longer playing.
            if (lastPlaybackState?.g() == PlaybackStateCompat.STATE_PLAYING) {
                mainHandler.postDelayed({ updatePosition() }, 1000L)
            } else if (lastPlaybackState?.g() == PlaybackStateCompat.STATE_BUFFERING) {
                position.m(0)
            }
        }
    }
}
