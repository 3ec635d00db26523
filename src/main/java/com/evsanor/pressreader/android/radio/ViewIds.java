/*
 * Exposes the page preview and its fog overlay view ids as constants.
 */
package com.evsanor.pressreader.android.radio;

import com.rani.android.R;

public final class ViewIds {
    public static final int page_preview = R.id.page_preview;
    public static final int page_preview_fog = R.id.page_preview_fog;
}
