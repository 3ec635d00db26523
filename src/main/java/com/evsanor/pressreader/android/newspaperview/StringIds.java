/*
 * Re-exports string resource ids from the com.rani.android R class as constants for newspaper view
 * code; each constant holds the same id as the R field it copies.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class StringIds {
    public static final int close = R.string.close;
    public static final int double_page_number_format = R.string.double_page_number_format;
    public static final int ok = R.string.ok;
    public static final int page_number_format = R.string.page_number_format;
    public static final int publication_title_format = R.string.publication_title_format;
    public static final int unavailableMessage = R.string.unavailableMessage;
    public static final int unavailableTitle = R.string.unavailableTitle;
}
