/*
 * Plain mutable holder for one video's metadata. Providers write its public fields directly, and
 * width and height stay 0 unless a lookup sets them.
 */
package com.evsanor.pressreader.android.reading.nativeflow.imaging;

public class VideoInfo {
    /**
     * Url of the video
     */
    public String url;
    public String title;
    public String videoId;
    public String serviceName;
    public String thumbnailUrl;

    public int width;
    public int height;
}
