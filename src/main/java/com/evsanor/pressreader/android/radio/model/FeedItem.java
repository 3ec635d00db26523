/*
 * Marker interface with no methods; IssueData and the item classes implement it.
 */
package com.evsanor.pressreader.android.radio.model;

public interface FeedItem { }
