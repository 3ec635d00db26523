/*
 * Contract for one video service: whether it claims a URL, a network lookup, and an offline
 * VideoInfo built from the URL.
 */
package com.evsanor.pressreader.android.reading.nativeflow.imaging;

interface VideoProvider {

    boolean supports(String url);

    VideoInfo fetchInfo(String videoUrl);
    VideoInfo createInfo(String videoUrl);
}
