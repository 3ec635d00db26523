/*
 * Stores the web address from the remote description on the current item, escaping spaces and
 * adding an http scheme when the text lacks one.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.EndTextElementListener;

class WebUrlTextListener implements EndTextElementListener {
    final MediaContentStartListener startListener;

    WebUrlTextListener(MediaContentStartListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void end(String body) {
        startListener.refListener.endListener.parser.currentItem.webViewUrl = body.replace(" ", "%20");
        if (!startListener.refListener.endListener.parser.currentItem.webViewUrl.startsWith("http")) {
            startListener.refListener.endListener.parser.currentItem.webViewUrl = "http://" + startListener.refListener.endListener.parser.currentItem.webViewUrl;
        }
    }
}
