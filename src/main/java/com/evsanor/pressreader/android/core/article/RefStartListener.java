/*
 * Handles each panel in a media XML file using its refType and refId attributes. An inline video
 * or YouTube reference is split into an id and an address, given a type and thumbnail, and added
 * at once. Any other reference names a mediaContent file in the same archive, which is parsed next
 * through MediaContentStartListener, and that path adds the item itself.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.RootElement;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.util.Values;

import org.xml.sax.Attributes;

class RefStartListener implements StartElementListener {
    final MediaXmlEndListener endListener;

    RefStartListener(MediaXmlEndListener endListener) {
        this.endListener = endListener;
    }

    @Override
    public void start(Attributes attributes) {
        // A missing or unrecognized refType makes valueOf throw, which ends the parse of this file
        // inside parseZipEntry.
        endListener.parser.refType = PageMediaItem.ReferenceType.valueOf(attributes.getValue("refType"));
        String refString = attributes.getValue("refId");
        if (endListener.parser.refType == PageMediaItem.ReferenceType.VideoUrl || endListener.parser.refType == PageMediaItem.ReferenceType.YouTubeId) {
            // refId has the form id|address, so "12|<address>" gives id 12; any other number of
            // parts, including "12|" or an address containing |, adds no item.
            final String[] refArray = refString.split("\\|");
            if (refArray.length == 2) {
                endListener.parser.mediaObjectId = refArray[0];
                endListener.parser.refUrl = refArray[1];
                endListener.parser.currentItem.videoUrl = endListener.parser.refUrl;
                endListener.parser.currentItem.mediaType = endListener.parser.refType == PageMediaItem.ReferenceType.VideoUrl ? PageMediaItem.MediaType2.video : PageMediaItem.MediaType2.youtube;

                String youTubeId = PageMediaItem.extractYouTubeId(endListener.parser.refUrl);
                // A VideoUrl whose address yields a YouTube id is promoted to youtube, and every
                // youtube item then stores the bare id in place of the address.
                if (endListener.parser.currentItem.mediaType == PageMediaItem.MediaType2.video && !Values.isEmpty(youTubeId)) {
                    endListener.parser.currentItem.mediaType = PageMediaItem.MediaType2.youtube;
                }
                if (endListener.parser.currentItem.mediaType == PageMediaItem.MediaType2.youtube) {
                    endListener.parser.currentItem.videoUrl = youTubeId;
                }

                // The item is finished here, since no further file is read for an inline
                // reference.
                PageMediaItem.loadThumbnail(endListener.parser.currentItem);
                endListener.parser.addItem();
            }
        } else {
            endListener.parser.mediaObjectId = refString;
            RootElement mediaContentRoot = new RootElement("mediaContent");
            mediaContentRoot.setStartElementListener(new MediaContentStartListener(this));
            // Id 42 reads mediaContent_42.xml from the same archive.
            endListener.parser.parseZipEntry(endListener.file, "mediaContent_" + endListener.parser.mediaObjectId + ".xml", mediaContentRoot);
        }
    }
}
