package com.evsanor.pressreader.android.radio.events

/**
 * Why the current article changed. The reasons are the single instances of its subclasses, so they
 * are compared by reference.
 */
abstract class ChangeReason
