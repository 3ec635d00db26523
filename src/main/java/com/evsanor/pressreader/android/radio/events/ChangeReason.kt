package com.evsanor.pressreader.android.radio.events

/**
 * Being sealed, every reason is known at compile time, so a when over ChangeReason needs no else
 * branch.
 */
sealed class ChangeReason
