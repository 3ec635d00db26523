/*
 * When the description's root element closes, gives the current item its thumbnail or placeholder
 * icon and then hands it to the parser's item list.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.EndElementListener;

class MediaContentEndListener implements EndElementListener {
    final MediaContentStartListener startListener;

    MediaContentEndListener(MediaContentStartListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void end() {
        PageMediaItem.loadThumbnail(startListener.refListener.endListener.parser.currentItem);
        startListener.refListener.endListener.parser.addItem();
    }
}
