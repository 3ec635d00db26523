/*
 * Re-exports layout resource ids from the com.rani.android R class as constants of this package,
 * so newspaper view code can name its layouts without importing that R.
 */
package com.evsanor.pressreader.android.newspaperview;

import com.rani.android.R;

public final class LayoutIds {
    public static final int page_slider_view = R.layout.page_slider_view;
    public static final int page_view_toolbar = R.layout.page_view_toolbar;
    /**
     * From here the constant names are camelCase while the resource names stay snake_case, so
     * callers must use the constant name shown on the left.
     */
    public static final int pageSliderCompact = R.layout.page_slider_compact;
    public static final int pageSliderCompactItem = R.layout.page_slider_compact_item;
    public static final int pageSliderCompactPage = R.layout.page_slider_compact_page;
    public static final int pageSliderItem = R.layout.page_slider_item;
    public static final int pageSliderPage = R.layout.page_slider_page;
    public static final int video_view = R.layout.video_view;
}
