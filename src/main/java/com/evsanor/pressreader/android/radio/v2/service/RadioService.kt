/*
 * Runs radio playback as a media browser service that owns one media session and hands playback to
 * a PlaybackController. onCreate injects the loader, creates the session and publishes its token.
 * It then gives the controller four callbacks: stop and release, build and post a notification,
 * enter the foreground with a notification, and leave the foreground. Browsing always returns an
 * empty tree.
 */
package com.evsanor.pressreader.android.radio.v2.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import com.evsanor.pressreader.android.BaseActivity
import com.evsanor.pressreader.android.core.utils.PendingIntentFlags
import com.evsanor.pressreader.android.di.component.RadioComponentProvider
import com.evsanor.pressreader.android.radio.notification.RadioNotificationBuilder
import com.evsanor.pressreader.android.radio.loader.RadioItemLoader
import javax.inject.Inject

class RadioService : MediaBrowserServiceCompat() {
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var sessionConnector: PlaybackController
    private var isForeground = false
    private var notificationManager: NotificationManagerCompat? = null

    /**
     * Builds the notification from the session and, when it is non-null, also posts it under
     * NOTIFICATION_ID, so callers get one already shown; a null result posts nothing.
     */
    private fun buildNotification(): Notification? {
        return RadioNotificationBuilder.buildNotification(
            context = this,
            session = mediaSession
        )?.also {
            notificationManager?.notify(NOTIFICATION_ID, it)
        }
    }

    /**
     * stopForeground(false) keeps the notification after leaving the foreground, so the cancel
     * that follows is what removes it.
     */
    private fun releaseSession() {
        mediaSession.run {
            isActive = false
            release()
        }
        sessionConnector.release()
        stopForeground(false)
        notificationManager?.cancel(NOTIFICATION_ID)
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Every client gets the same fixed root id, and its hints are passed back unchanged.
        return BrowserRoot("@empty@", rootHints)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Sending null answers every load with no children.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()

        // This must run first, because radioRepository is lateinit and is read when the controller
        // is built below.
        RadioComponentProvider.component.injectRadioService(this)

        // This reopens the last resumed activity, where CLEAR_TOP with SINGLE_TOP brings an
        // existing instance forward. Otherwise it falls back to the app's launch intent, and it is
        // null if neither exists.
        val sessionIntent = BaseActivity.lastResumedActivityClass?.let {
            Intent(applicationContext, it).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }.let { sessionIntent ->
                PendingIntent.getActivity(
                    this,
                    0,
                    sessionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.INSTANCE.mutableFlag
                )
            }
        } ?: packageManager?.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntentFlags.INSTANCE.mutableFlag)
        }
        notificationManager = NotificationManagerCompat.from(this)
        mediaSession = MediaSessionCompat(this, TAG).apply {
            setSessionActivity(sessionIntent)
            isActive = true
        }
        // Publishing the token lets connecting media browser clients reach this session.
        sessionToken = mediaSession.sessionToken
        sessionConnector = PlaybackController(
            baseContext,
            mediaSession,
            radioRepository,
            {
                stopSelf()
                releaseSession()
            },
            {
                buildNotification()
            },
            { notification ->
                if (!isForeground) {
                    // The isForeground flag makes this start request happen only once per service
                    // instance.
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, RadioService::class.java)
                    )
                    isForeground = true
                }
                notification?.also {
                    // The startForeground overload that takes a service type exists only from API
                    // 29, so older releases use the two-argument form.
                    if (Build.VERSION.SDK_INT >= 29) {
                        startForeground(
                            NOTIFICATION_ID,
                            it,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )
                    } else {
                        startForeground(
                            NOTIFICATION_ID,
                            it
                        )
                    }
                }
            },
            {
                // Passing false drops foreground status but keeps the notification visible.
                stopForeground(false)
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseSession()
    }

    companion object {
        private const val TAG = "RadioService"
        private const val NOTIFICATION_ID = 10001
    }

    /**
     * This is set by injectRadioService in onCreate, and reading it before then throws.
     */
    @Inject
    lateinit var radioRepository: RadioItemLoader
}
