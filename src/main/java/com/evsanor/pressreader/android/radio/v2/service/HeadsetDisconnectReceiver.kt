/*
 * Forwards the system's audio-becoming-noisy broadcast, such as a headset unplug, to the supplied
 * callback.
 */
package com.evsanor.pressreader.android.radio.v2.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

class HeadsetDisconnectReceiver(
    private val onHeadsetDisconnected: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            onHeadsetDisconnected()
        }
    }
}
