/*
 * Sealed base for activation outcomes, so a when over its subclasses can be exhaustive.
 */
package com.evsanor.pressreader.android.network.activation

sealed class ActivationResult
