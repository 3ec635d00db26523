/*
 * Artifact subclass for video attachments. Artifact.fromJson creates it when video metadata is
 * present and then calls parseExtras with that metadata object.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

public class VideoArtifact extends Artifact {
    private String videoUrl;
    private String videoId;
    private int videoMetaType;

    protected VideoArtifact() {
    }

    @Override
    protected void parseExtras(JsonObject jsonVideoMeta)  {
        // PascalCase keys are tried first, then camelCase. Without a video id key, the fields stay
        // at their defaults.
        if (jsonVideoMeta.has("VideoId")) {
            videoMetaType = JsonHelper.getIntOrZero(jsonVideoMeta, "VideoMetaType"); 
            videoId = JsonHelper.getString(jsonVideoMeta, "VideoId");
            videoUrl = JsonHelper.getString(jsonVideoMeta, "VideoUrl");
        } else if (jsonVideoMeta.has("videoId")) {
            videoMetaType = JsonHelper.getIntOrZero(jsonVideoMeta, "videoMetaType"); 
            videoId = JsonHelper.getString(jsonVideoMeta, "videoId");
            videoUrl = JsonHelper.getString(jsonVideoMeta, "videoUrl");
        }
    }
    
    public String getVideoUrl() {
        return videoUrl;
    }
}
