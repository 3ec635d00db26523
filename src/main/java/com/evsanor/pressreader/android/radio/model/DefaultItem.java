/*
 * FeedItem implementation that has no fields or methods.
 */
package com.evsanor.pressreader.android.radio.model;

public final class DefaultItem implements FeedItem {}
