/*
 * FeedItem implementation that has no fields or methods.
 */
package com.evsanor.pressreader.android.readaloud.queue;

import com.evsanor.pressreader.android.radio.model.FeedItem;

public final class PlaceholderItem implements FeedItem { }
