@file:JvmName("PlaybackDefaults")

package com.evsanor.pressreader.android.radio.v2.service

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/*
 * Default [PlaybackStateCompat] / [MediaMetadataCompat] values used by [RadioPlaybackController]
 * before any real data is observed from the service.
 */

val DEFAULT_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.d_2()
    .c(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .a()

/**
 * The controller substitutes this value whenever incoming metadata has no media id.
 */
val DEFAULT_METADATA: MediaMetadataCompat = MediaMetadataCompat.b()
    .d(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .c(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
    .a()
