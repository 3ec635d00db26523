package com.evsanor.pressreader.android.core

/**
 * The state of a one-off request: EmptyState, SuccessResult or ErrorResult.
 */
sealed class ResourceBase
