/*
 * Builds the media-style playback notification for a radio session from the controller's metadata
 * and playback state, returning null when either is missing. The play/pause action is chosen from
 * the current state, with previous and next added on either side, and a stop intent serves as the
 * cancel button. Title, subtitle and optional artwork come from the metadata description, and
 * tapping the notification opens the session activity. Nothing here posts the notification; the
 * caller must post it and handle null.
 */
package com.evsanor.pressreader.android.radio.notification

import android.app.Notification
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.evsanor.pressreader.android.radio.R

object RadioNotificationBuilder {

    fun buildNotification(
        context: Context,
        session: MediaSessionCompat,
    ): Notification? {

        val controller = session.controller
        val mediaMetadata = controller.metadata
        val playbackState = controller.playbackState

        // Metadata supplies the text and art, and the state picks the middle button, so without
        // both nothing is built.
        if (mediaMetadata != null && playbackState != null) {
            // Only STATE_PLAYING shows the pause action; any other state, such as paused,
            // buffering or stopped, shows play.
            val playPauseAction = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING)
                NotificationCompat.Action(R.drawable.ic_radio_pause,
                    context.getString(R.string.radio_pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context, PlaybackStateCompat.ACTION_PAUSE
                    )
                )
            else
                NotificationCompat.Action(R.drawable.ic_radio_play,
                    context.getString(R.string.radio_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context, PlaybackStateCompat.ACTION_PLAY
                    )
                )

            val description = mediaMetadata.description
            // On API 26 and later the notification only appears if a channel with this id exists.
            val builder =
                NotificationCompat.Builder(
                    context,
                    "com.evsanor.pressreader.android.channel_radio"
                )
            // Compact view indices 1 and 2 count actions in the order they are added: 0 previous, 1
            // play/pause, 2 next. Reordering the addAction calls changes which button shows. All
            // buttons send media-button intents that the session handles. Public visibility shows
            // full content on the lock screen.
            builder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(1, 2)
                    .setMediaSession(session.sessionToken)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            context,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            ).addAction(
                NotificationCompat.Action(R.drawable.ic_radio_skip_previous,
                    context.getString(R.string.radio_skip_previous),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    )
                )
            ).addAction(
                playPauseAction
            ).addAction(
                NotificationCompat.Action(R.drawable.ic_radio_skip_next,
                    context.getString(R.string.radio_skip_next),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    )
                )
            )
                .setSmallIcon(R.drawable.ic_radio_notification)
                .setColor(
                    context.resources
                        .getColor(R.color.radio_notification)
                ).setShowWhen(false)
                .setContentIntent(controller.sessionActivity)
                .setContentTitle(description.title)
                .setContentText(description.subtitle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Artwork is optional; without an icon bitmap the notification simply has no large
            // icon.
            val art = description.iconBitmap
            if (art != null) {
                builder.setLargeIcon(art)
            }
            // A new Notification is built on every call, so it must be rebuilt and reposted
            // whenever the state or metadata changes.
            return builder.build()
        }
        return null
    }

}
