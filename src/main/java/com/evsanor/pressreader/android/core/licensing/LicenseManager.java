/*
 * Resolving a page media item into a media block; resolve always throws a NullPointerException
 * here.
 */
package com.evsanor.pressreader.android.core.licensing;

import com.evsanor.pressreader.android.core.article.MediaBlock;
import com.evsanor.pressreader.android.core.article.PageMediaItem;

public class LicenseManager {
    public MediaBlock resolve(PageMediaItem pageMediaItem) {
        throw null;
    }

}
