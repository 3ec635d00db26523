/*
 * Tracks phone call state and manages music audio focus for radio playback. Construction registers
 * a call-state listener with the TelephonyManager; a CallStateCallback set later learns when a
 * call starts ringing or goes off hook, and stopListening unregisters it. startAudioFocus wraps
 * the given FocusChangeListener in a platform listener and requests focus, abandoning any earlier
 * request first. releaseAudioFocus abandons focus and forgets the listener, so a repeat release
 * does nothing.
 */
package com.evsanor.pressreader.android.radio.audio

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.permissions.PermissionHelper

class CallAudioFocus(private val context: Context) {
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var telephonyManager: TelephonyManager? = null
    private var callStateCallback: CallStateCallback? = null

    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            // Ringing and off hook both count as an active call; any other state, such as idle,
            // reports false.
            callStateCallback?.let { callback ->
                callback.onCallActiveChanged(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK)
            }
        }
    }

    init {
        // Failures are only logged; if the service lookup fails, telephonyManager stays null and
        // no call-state events arrive.
        try {
            telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Exception) {
            com.evsanor.pressreader.android.core.log.Logger.logException("AudioServiceUtils", e)
        }
    }

    companion object {
        private fun dispatchFocusChange(changeListener: FocusChangeListener?, focusChange: Int) {
            changeListener?.let {
                it.onAudioFocusChange(focusChange)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun abandonAudioFocus(context: Context) {
        // Abandoning needs the same listener object the request used; clearing the field
        // afterwards makes a second release a no-op.
        if (audioFocusListener != null) {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(
                audioFocusListener
            )
        }
        audioFocusListener = null
    }

    @Suppress("DEPRECATION")
    private fun requestFocus(context: Context) {
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    private fun requestFocusFor(context: Context, focusChangeListener: FocusChangeListener?) {
        // The earlier listener is abandoned first, so only the newest listener holds a focus
        // request.
        if (audioFocusListener != null) {
            releaseAudioFocus(context)
        }
        // The platform listener only forwards the focus change code to the given
        // FocusChangeListener, doing nothing when that is null.
        audioFocusListener =
            AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
                dispatchFocusChange(focusChangeListener, focusChange)
            }

        requestFocus(context)
    }

    fun releaseAudioFocus(context: Context) {
        abandonAudioFocus(context)
    }

    fun isPhoneIdle(): Boolean {
        // Without READ_PHONE_STATE the phone is assumed idle; with it, a null TelephonyManager
        // counts as not idle.
        return if (PermissionHelper.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            telephonyManager != null && telephonyManager!!.callState == TelephonyManager.CALL_STATE_IDLE
        } else true
    }

    fun setCallStateCallback(callback: CallStateCallback?) {
        callStateCallback = callback
    }

    fun stopListening() {
        try {
            // LISTEN_NONE removes the listener registered at construction; any exception is logged
            // rather than thrown.
            if (telephonyManager != null)
                telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        } catch (e: java.lang.Exception) {
            Logger.logError("AudioServiceUtils", "Exception in onDestroy: $e")
        }
    }

    fun startAudioFocus(context: Context, changeListener: FocusChangeListener?) {
        requestFocusFor(context, changeListener)
    }

    fun clearCallStateCallback() {
        callStateCallback = null
    }

    interface FocusChangeListener {
        fun onAudioFocusChange(focusChange: Int)
    }

    interface CallStateCallback {
        fun onCallActiveChanged(isCallActive: Boolean)
    }
}
