package com.evsanor.pressreader.android.deeplinking

import android.content.Intent

/**
 * The result of a link that only changes the hotspot access state; it opens no screen, so
 * PressReader.startIntent never launches it.
 */
class HotspotIntent : Intent()
