@file:JvmName("PlaybackDefaults")

package com.evsanor.pressreader.android.radio.v2.service

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/*
 * Default [PlaybackStateCompat] / [MediaMetadataCompat] values used by [RadioPlaybackController]
 * before any real data is observed from the service.
 */

val DEFAULT_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/**
 * The controller substitutes this value whenever incoming metadata has no media id.
 */
val DEFAULT_METADATA: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
    .build()
