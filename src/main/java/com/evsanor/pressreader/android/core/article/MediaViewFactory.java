/*
 * Resolves every item it is given into a video block, whatever the item's media type.
 */
package com.evsanor.pressreader.android.core.article;

import com.evsanor.pressreader.android.core.licensing.LicenseManager;

public class MediaViewFactory extends LicenseManager {
    @Override
    public MediaBlock resolve(PageMediaItem pageMediaItem) {
        return new VideoBlock(pageMediaItem);
    }
}
