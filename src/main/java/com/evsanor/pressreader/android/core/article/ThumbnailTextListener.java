/*
 * Stores the thumbnail path from the remote description with spaces escaped and loads it at once,
 * which puts the image in the cache so the end listener's loadThumbnail finds it there.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.EndTextElementListener;

class ThumbnailTextListener implements EndTextElementListener {
    final MediaContentStartListener startListener;

    ThumbnailTextListener(MediaContentStartListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void end(String body) {
        startListener.refListener.endListener.parser.currentItem.thumbnail = body.replace(" ", "%20");
        PageMediaItem.loadBitmap(startListener.refListener.endListener.parser.currentItem.xmlPrefix + startListener.refListener.endListener.parser.currentItem.thumbnail);
    }
}
