/*
 * Collects default and compact page width and page image height dimension IDs into constants for
 * the newspaper view.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class DimenIds {
    public static final int compactPageDefaultWidth = R.dimen.compactPageDefaultWidth;
    public static final int compactPageImageHeight = R.dimen.compactPageImageHeight;
    public static final int pageDefaultWidth = R.dimen.pageDefaultWidth;
    public static final int pageImageHeight = R.dimen.pageImageHeight;
}
