/*
 * Picks the image block of an article that best fits a preview the width of the screen, and
 * converts widths for display density. The constructor fixes a screen width and a height cap of
 * 80% of the screen height, and pickBestPage tests each block's scaled size against both.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class PageSizer {
    public int screenWidth;
    public int maxHeight;

    public PageSizer(Context c, int screenWidth, int screenHeight) {
        initSize(c, screenWidth, screenHeight);
    }

    /**
     * Returns currentWidth unchanged for a portrait rect or one under 150 wide; otherwise it
     * divides by density, so 900 at density 3 gives 300. A null block or null rect also takes the
     * division path.
     */
    public static int adjustForPageScale(ImageBlock pageInfo, int currentWidth) {
        if (pageInfo != null && pageInfo.getRect() != null &&
                (pageInfo.getRect().width < pageInfo.getRect().height
                        || pageInfo.getRect().width < 150)) {
            return currentWidth;
        }

        return (int) ((float) currentWidth / DisplayUtils.density);
    }

    public ImageBlock pickBestPage(Article article) {
        // The target box is the screen width by 67% of it, e.g. 1000 by 670.
        Point screenSize = new Point(screenWidth, (int) (screenWidth * 0.67f));

        float bestRate = 0;
        float bestScaleFactors = 0;
        PageRegion bestPage = null;
        ImageBlock bestArticle = null;

        // The cap is never below the screen width, even when 80% of the height is smaller.
        int maxHeight = Math.max(this.screenWidth, this.maxHeight);

        for (ImageBlock pageInfo : article.getBlocks()) {
            final float scaleFactor = screenSize.x * 1.0f / pageInfo.getRect().width;
            final float rate = pageInfo.getRect().width * 1.0f / pageInfo.getRect().height;

            // A block is skipped if, scaled to screen width, it would pass the cap, need more than
            // 7x enlargement, or be at least 4 times wider than tall; rects of zero width or
            // height fail these tests too.
            if (!(pageInfo.getRect().height * scaleFactor <= maxHeight)) {
                continue;
            }

            if (!(scaleFactor <= 7)) {
                continue;
            }

            if (!(rate < 4)) {
                continue;
            }

            // A block replaces the best if it is the first to pass, if its aspect ratio is closer
            // to 0.67, or if it fits under the target height while the current best, scaled, is
            // more than about 1.67 times that height. With no passing block the result is null.
            if (bestPage == null
                    || Math.abs(rate - 0.67f) < Math.abs(bestRate - 0.67f)
                    || (pageInfo.getRect().height * scaleFactor < screenSize.y
                    && screenSize.y / (bestPage.height * bestScaleFactors) < 0.6f)) {

                bestArticle = pageInfo;
                bestPage = pageInfo.getRect();
                bestRate = rate;
                bestScaleFactors = scaleFactor;
            }
        }

        return bestArticle;
    }

    /**
     * A zero width or height falls back to the display metrics, so the context must then be
     * non-null.
     */
    public void initSize(Context c, int screenWidth, int screenHeight) {
        if (screenWidth == 0 || screenHeight == 0) {
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            this.screenWidth = metrics.widthPixels;
            maxHeight = (int) (metrics.heightPixels * .8f);
        } else {
            this.screenWidth = screenWidth;
            maxHeight = (int) (screenHeight * .8f);
        }
    }
}
