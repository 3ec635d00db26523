/*
 * Int constants for the radio screens' layouts: four literals plus radio_page_preview, which is
 * assigned from another class's field.
 */
package com.evsanor.pressreader.android.radio;

import com.rani.android.R;

public final class LayoutIds {
    public static final int footerLayout = 2131558681;
    public static final int emptyLayout = 2131558684;
    public static final int headerLayout = 2131558867;
    public static final int itemLayout = 2131558869;

    // Names the callers use, valued from R.
    public static final int radio_page_preview = R.layout.radio_page_preview;
}
