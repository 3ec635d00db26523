package com.evsanor.pressreader.android.core

/**
 * The single state before any result.
 */
object EmptyState : ResourceBase()
