/*
 * Carries no message or cause; callers recognise it by its type alone.
 */
package com.evsanor.pressreader.android.core.catalog.books.exception

class BookCanNotBeOpenedOfflineException : Exception()
