/*
 * Predicates and accessors over Resource states that accept a possibly null resource, so callers
 * can test it without casting.
 */
package com.evsanor.pressreader.android.core

fun <T : Any?> Resource<T>?.getOrNull(): T? = this?.data

/**
 * Prefers this resource's failure message, then the second one's, and returns an empty string when
 * neither failed.
 */
fun <T : Any?, D : Any?> Resource<T>.messageOf(res2: Resource<D>): String =
        if (this is Resource.Failure) message else if (res2 is Resource.Failure) res2.message else ""

/**
 * Uses the same order as messageOf and gives false when neither resource is a Failure.
 */
fun <T : Any?, D : Any?> Resource<T>.isRecoverable(res2: Resource<D>): Boolean =
        if (this is Resource.Failure) recoverable else if (res2 is Resource.Failure) res2.recoverable else false

inline fun Resource<*>?.hasData(): Boolean = this != null && this.data != null

inline fun Resource<*>?.isError(): Boolean = this != null && this is Resource.Failure

inline fun Resource<*>?.isLoaded(): Boolean = this != null && this is Resource.Success

/**
 * Only a Success counts, so a Loading or Failure that holds a list is neither non-empty nor empty
 * here.
 */
inline fun <T : Collection<*>> Resource<T>?.isNonEmptyCollection(): Boolean = this is Resource.Success && this.data?.isEmpty() == false

inline fun <T : Collection<*>> Resource<T>?.isEmptyCollection(): Boolean = this is Resource.Success && this.data?.isEmpty() == true

inline fun Resource<*>?.hasResult(): Boolean = this != null && (this is Resource.Success<*> || this is Resource.Failure<*>)

inline fun Resource<*>?.isLoading(): Boolean = this != null && this is Resource.Loading<*>

/**
 * True for Empty and Failure; false for null, Success and Loading.
 */
inline fun Resource<*>?.isIdleOrError(): Boolean = this != null && this !is Resource.Success<*> && this !is Resource.Loading<*>

inline fun Resource<*>?.isNotLoading(): Boolean = this != null && this !is Resource.Loading<*>

inline fun Resource<*>?.isIdleOrNull(): Boolean = this == null || this is Resource.Empty<*>

/**
 * Keeps any existing payload and flag; a null receiver gives an empty Loading with flag false.
 */
fun <T : Any> Resource<T>?.toLoadingState(): Resource.Loading<T> = this?.toLoading() ?: Resource.Loading()
