/*
 * When an index entry closes, parses the entry's own media XML from the downloaded archive, with a
 * RefStartListener on each view/mainPanel/panel element, and then loads a thumbnail for the
 * current item.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.EndElementListener;
import android.sax.RootElement;

import java.io.File;

class MediaXmlEndListener implements EndElementListener {
    final PageMediaItem.MediaIndexParser parser;
    final File file;

    MediaXmlEndListener(PageMediaItem.MediaIndexParser parser, File file) {
        this.parser = parser;
        this.file = file;
    }

    @Override
    public void end() {
        RootElement mediaXmlRoot = new RootElement("root");
        mediaXmlRoot.getChild("view").getChild("mainPanel").getChild("panel").setStartElementListener(new RefStartListener(MediaXmlEndListener.this));
        // The entry name comes from the mediaObjectId read earlier in the same index element, so
        // id 42 reads media_42.xml.
        parser.parseZipEntry(file, "media_" + parser.currentItem.mediaObjectId + ".xml", mediaXmlRoot);
        PageMediaItem.loadThumbnail(parser.currentItem);
    }
}
