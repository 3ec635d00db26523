package com.evsanor.pressreader.android.core.catalog;

import com.google.gson.annotations.SerializedName;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;

import g.b.x;

public class ImageInfo {

    @SerializedName("colorImageId")
    public String colorImageId;

    @SerializedName("whiteImageId")
    public String whiteImageId;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    public static class ImageUrls {

        /**
         * For example, id "abc" and height 120 give the download URL followed by
         * "abc?encoding=png&height=120".
         */
        public static x<String> buildPngUrl(String imageId, int height) {
            return ServiceConfig
                    .getInstance()
                    .getDownloadApi()
                    .C(s -> s.getDownloadUrl() + imageId + "?encoding=png&height=" + height);

        }
    }
}
