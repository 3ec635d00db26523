/*
 * Copies integer resource ids from R.integer. These are ids, not the numbers themselves, so read a
 * value with Resources.getInteger(id).
 */
package com.evsanor.pressreader.android.resources;

import com.rani.android.R;

public final class IntegerRes {
    public static final int columnCount = R.integer.columnCount;
    public static final int interests_span_count = R.integer.interests_span_count;
    public static final int publication_details_columns = R.integer.publication_details_columns;
    public static final int publications_span_count = R.integer.publications_span_count;
}
