package com.evsanor.pressreader.android.core

/**
 * The private constructor leaves no way to create an instance from outside this class.
 */
sealed class ResourceBase private constructor()
