/*
 * Handles a mediaContent element read from the archive. It records the type, version and id on the
 * shared parser and builds a remote description address from the id and version. It then fetches
 * that description and parses it, with listeners for the thumbnail, the gallery files, a single
 * file and a web address. Every listener reaches the shared parser through the refListener chain,
 * and the end listener adds the finished item.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.RootElement;
import android.sax.StartElementListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;

class MediaContentStartListener implements StartElementListener {
    final RefStartListener refListener;

    MediaContentStartListener(RefStartListener refListener) {
        this.refListener = refListener;
    }

    private void buildFileUrl(String xmlUrl, String finalVideoUrl) {
        // The file text is joined to the description address with a slash, so id 7, version 2 and
        // file v.mp4 give an address ending in 7_2.xml/v.mp4.
        refListener.endListener.parser.currentItem.videoUrl = xmlUrl + "/" + finalVideoUrl;
    }

    @Override
    public void start(Attributes attributes) {
        refListener.endListener.parser.currentItem.mediaType = PageMediaItem.MediaType2.parse(attributes.getValue("type"));
        refListener.endListener.parser.version = attributes.getValue("version");
        refListener.endListener.parser.fileId = attributes.getValue("id");
        // Matches the remote description name, so id 7 and version 2 give the prefix 7_2.xml/,
        // which is later put in front of thumbnail and gallery paths.
        refListener.endListener.parser.currentItem.xmlPrefix = refListener.endListener.parser.fileId + "_" + refListener.endListener.parser.version + ".xml/";
        String xmlUrl = "https://download.media-host.example/mediaservice/" + refListener.endListener.parser.fileId + "_" + refListener.endListener.parser.version + ".xml";
        try {
            // If opening this stream fails, the exception is printed and parsing never starts, so
            // this element adds no item.
            InputStream is = new BufferedInputStream(new URL(xmlUrl).openStream());
            RootElement xmlRoot = new RootElement("root");
            xmlRoot.getChild("thumbnail").setEndTextElementListener(new ThumbnailTextListener(MediaContentStartListener.this));
            xmlRoot.getChild("files").getChild("file").setEndTextElementListener(new GalleryFileTextListener(MediaContentStartListener.this));
            xmlRoot.getChild("file").setEndTextElementListener(finalVideoUrl -> buildFileUrl(xmlUrl, finalVideoUrl));
            xmlRoot.getChild("url").setEndTextElementListener(new WebUrlTextListener(MediaContentStartListener.this));
            xmlRoot.setEndElementListener(new MediaContentEndListener(MediaContentStartListener.this));
            refListener.endListener.parser.parseStream(is, xmlRoot);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
