/*
 * Holds a two-page spread for the slider, each side's pixel width and extra padding; getWidth sums
 * these with a shared gutter.
 */
package com.evsanor.pressreader.android.pageslider;

import com.evsanor.pressreader.android.DimenIds;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.di.AppContainer;

class PageSliderItem {

    public Page leftPage;
    public Page rightPage;
    public int leftWidth;
    public int rightWidth;
    public int padding;
    /**
     * Read once at class load from app resources, so the app container must exist before this
     * class is first used.
     */
    public static final int gutter = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelSize(DimenIds.page_slider_gutter);

    public int getWidth() {
        return leftWidth + rightWidth + gutter + padding;
    }

}
