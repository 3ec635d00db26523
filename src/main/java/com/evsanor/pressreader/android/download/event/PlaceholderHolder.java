/*
 * Declares an empty final class with no fields or methods.
 */
package com.evsanor.pressreader.android.download.event;

public final class PlaceholderHolder {}
