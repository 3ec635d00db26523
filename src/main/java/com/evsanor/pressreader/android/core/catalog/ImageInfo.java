/*
 * Holds Gson-mapped ids of an image's color and white variants and its pixel size, and builds PNG
 * URLs.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.google.gson.annotations.SerializedName;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;

import io.reactivex.Single;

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

        public static Single<String> buildPngUrl(String imageId, int height) {
            // Appends the id and query straight onto the first emitted config's download URL;
            // errors if the config stream completes empty.
            return ServiceConfig
                    .getInstance()
                    .firstOrError()
                    .map(s -> s.getDownloadUrl() + imageId + "?encoding=png&height=" + height);

        }
    }
}
