/*
 * Sizes compact slider pages. It reads the compact image height and a fallback width once, when
 * the class loads, and a page's width is the outWidth that PageBitmaps reports for that page at
 * the compact height. When no options come back, the fallback width is used instead. The compact
 * slider's adapter calls the static rule directly, and instances reach it through computeWidth
 * during bind.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.glide.PageBitmaps;
import com.evsanor.pressreader.android.newspaperview.DimenIds;
import com.evsanor.pressreader.android.newspaperview.LayoutIds;
import com.evsanor.pressreader.android.di.AppContainer;

public class PageSliderCompactPageView extends PageSliderPageView {
    private static int pageImageHeight;
    private static int fallbackWidth;

    static {
        // This runs on first use of the class, so AppContainer must already hold an instance with
        // an app context; otherwise class initialisation fails and the class is unusable.
        final Context context = AppContainer.peekInstance().getAppContext();
        final Resources resources = context.getResources();
        int res = DimenIds.compactPageImageHeight;
        pageImageHeight = resources.getDimensionPixelOffset(res);
        fallbackWidth = AppContainer.peekInstance().getAppContext().getResources().getDimensionPixelOffset(DimenIds.compactPageDefaultWidth);
    }

    public PageSliderCompactPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int computeWidth() {
        // Overriding this makes bind size the container with the compact height instead of the
        // base height.
        return computePageWidth(page);
    }

    public static int computePageWidth(Page page) {
        final BitmapFactory.Options options = PageBitmaps.createBoundsOptions(
                page.getIssueLayout().getLibraryItem(),
                page.getNumber(),
                0, pageImageHeight);
        if (options == null) {
            return fallbackWidth;
        }
        return options.outWidth;
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.pageSliderCompactPage;
    }
}
