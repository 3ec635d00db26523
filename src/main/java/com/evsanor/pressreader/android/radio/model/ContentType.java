/*
 * Lists three content kinds: ISSUE, HOME_FEED and SINGLE_ARTICLE, with no extra data.
 */
package com.evsanor.pressreader.android.radio.model;

public enum ContentType {
    ISSUE,
    HOME_FEED,
    SINGLE_ARTICLE
}
