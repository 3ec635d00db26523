/*
 * Adds gallery image paths to the item being built while a remote media description is parsed, one
 * entry for each file element.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.EndTextElementListener;

import java.util.ArrayList;

class GalleryFileTextListener implements EndTextElementListener {
    final MediaContentStartListener startListener;

    GalleryFileTextListener(MediaContentStartListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public void end(String body) {
        // The list is created on the first file only, so an item with no gallery keeps a null list
        // and toJson leaves it out.
        if (startListener.refListener.endListener.parser.currentItem.galleryLinks == null) {
            startListener.refListener.endListener.parser.currentItem.galleryLinks = new ArrayList<>();
        }
        // Spaces are escaped and the prefix is put in front, so "a b.jpg" with prefix "7_2.xml/"
        // becomes "7_2.xml/a%20b.jpg".
        startListener.refListener.endListener.parser.currentItem.galleryLinks.add(startListener.refListener.endListener.parser.currentItem.xmlPrefix + body.replace(" ", "%20"));
    }
}
