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
import androidx.lifecycle.MutableLiveData

/**
 * Connects to the media browser service given by its component and exposes the session's
 * playback state, metadata and custom events as live data.
 */
class RadioPlaybackController(
    context: Context,
    serviceComponent: ComponentName
) {

    /** True once the underlying [MediaControllerCompat] is registered and ready. */
    val connected: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        // Starts false so observers see a disconnected state before the browser connects.
        value = false
    }

    /** Latest [PlaybackStateCompat] reported by the service. */
    val playbackState: MutableLiveData<PlaybackStateCompat> = MutableLiveData<PlaybackStateCompat>().apply {
        // Seeded with the default state, so observers have a value before the first real state
        // arrives.
        value = DEFAULT_PLAYBACK_STATE
    }

    /** Latest [MediaMetadataCompat] reported by the service. */
    val metadata: MutableLiveData<MediaMetadataCompat> = MutableLiveData<MediaMetadataCompat>().apply {
        value = DEFAULT_METADATA
    }

    /** Set when the session reports an unknown player error. */
    val playerErrorFlag: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        value = false
    }

    /** Posted when the session asks for a TTS installation check. */
    val ttsCheckRequested = MutableLiveData<Boolean>()

    /** Posted when the session asks for a TTS language installation. */
    val languageInstallRequested = MutableLiveData<Boolean>()

    /** Duration of the current item, taken from its metadata. */
    val duration = MutableLiveData<Int>()

    /** Playback position in seconds, refreshed while playing. */
    val position = MutableLiveData<Int>()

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
        browser.connect()
    }

    /** Disconnects the browser and calls the controller's transport controls. */
    fun disconnect() {
        browser.disconnect()
        mediaController?.transportControls?.stop()
        connectionCallback.release(mediaController)
    }

    /** Sends a command to the session without a result receiver. */
    fun sendCommand(command: String, args: Bundle) {
        mediaController?.sendCommand(command, args, null)
    }

    /** Subscribes to [parentId] children updates against the underlying browser. */
    fun subscribeChildren(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        browser.subscribe(parentId, callback)
    }

    private inner class BrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {

        private val controllerCallback = ControllerCallback()

        override fun onConnected() {
            // Built on every connection, so the controller and its callback are re-registered
            // after a reconnect.
            val controller = MediaControllerCompat(context, browser.sessionToken)
            release(mediaController)
            controller.registerCallback(controllerCallback).also {
                // Runs the controller's current metadata and state through the callback's own
                // handlers, so observers don't wait for the first change.
                controllerCallback.onMetadataChanged(controller.metadata)
                controllerCallback.onPlaybackStateChanged(controller.playbackState)
                mediaController = controller
                // Set only after mediaController is assigned.
                connected.setValue(true)
            }
        }

        override fun onConnectionSuspended() {
            connected.value = false
        }

        override fun onConnectionFailed() {
            connected.value = false
        }

        fun release(controller: MediaControllerCompat?) {
            controller?.unregisterCallback(controllerCallback)
            controllerCallback.release()
        }
    }

    private inner class ControllerCallback : MediaControllerCompat.Callback() {

        /**
         * Repeated position updates are posted on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var lastPlaybackState: PlaybackStateCompat? = null

        fun release() {
            lastPlaybackState = null
            mainHandler.removeCallbacksAndMessages(null)
        }

        override fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>?) {
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Duration comes from the incoming metadata even when that metadata is then replaced
            // by the default.
            metadata?.let {
                duration.setValue(
                    it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
                )
            }
            this@RadioPlaybackController.metadata.setValue(
                if (metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == null) {
                    DEFAULT_METADATA
                } else {
                    metadata
                }
            )
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            lastPlaybackState = state
            // Only a playing state starts the one-second position loop.
            if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
                updatePosition()
            }
            this@RadioPlaybackController.playbackState
                .setValue(state ?: DEFAULT_PLAYBACK_STATE)
        }

        override fun onSessionDestroyed() {
            // Treated the same as losing the browser connection: connected turns false. The released
            // session's last state goes with it (the default state), so the position loop stops.
            onPlaybackStateChanged(null)
            connectionCallback.onConnectionFailed()
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            // Other events are ignored; these flags are set to true here and never reset.
            when (event) {
                "SESSION_CHECK_TTS_INSTALLED" -> ttsCheckRequested.postValue(true)
                "SESSION_PLAYER_UNKNOWN_ERROR" -> playerErrorFlag.postValue(true)
                "SESSION_ON_LANGUAGE_INSTALLATION_REQUESTED" ->
                    languageInstallRequested.postValue(true)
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
            if (localState?.state == PlaybackStateCompat.STATE_PLAYING) {
                // If the last update is 2,000 ms behind the clock, the position is 5,000 and the speed is 1.0, the position
                // is 7,000 ms, which gives 7 seconds.
                val timeDiff = SystemClock.elapsedRealtime() - localState.lastPositionUpdateTime
                val currentPosition = localState.position +
                    timeDiff * localState.playbackSpeed
                position.setValue(Math.round(currentPosition / 1000))
            }
            // The loop stops on its own once the latest state is no longer playing.
            if (lastPlaybackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                mainHandler.postDelayed({ updatePosition() }, 1000L)
            } else if (lastPlaybackState?.state == PlaybackStateCompat.STATE_BUFFERING) {
                position.setValue(0)
            }
        }
    }
}
