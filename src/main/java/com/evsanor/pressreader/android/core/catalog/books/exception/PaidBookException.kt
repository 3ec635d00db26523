/*
 * Holds no message or cause, so only its class tells callers anything.
 */
package com.evsanor.pressreader.android.core.catalog.books.exception

class PaidBookException : Exception()
