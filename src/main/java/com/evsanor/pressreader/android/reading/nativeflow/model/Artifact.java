/*
 * Describes an image or video attached to a comment. fromJson builds one from either PascalCase or
 * camelCase server keys and picks VideoArtifact when video metadata is present. fromUrl builds one
 * from an inline image URL and learns its size by fetching and decoding the file, and two
 * constructors read file-style JSON. getSizedUrl and ArtifactImageRequest both rewrite the size
 * token in previewUrl, clamped to MAX_IMAGE_DIMENSION.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.io.File;

public class Artifact {
    /**
     * The screen size's x value, read once when the class loads, so the app container must be
     * reachable at that point.
     */
    public static final int MAX_IMAGE_DIMENSION = DisplayUtils.getScreenSize(AppContainer.peekInstance().getAppContext().getApplicationContext()).x;
    private int width;
    private int height;
    private String objectId;
    private String previewUrl;
    private long artifactId;
    private Uri localUri;
    /**
     * 0 for images and 1 for video, as set by fromJson and the constructors.
     */
    private int kind;
    private String uri;

    protected Artifact() {
    }
    
    /**
     * Both previewUrl and uri get the URL. Width and height stay 0 if no file comes back or it
     * cannot be decoded as a bitmap. The fetch and decode run on the calling thread.
     */
    public static Artifact fromUrl(String url) {
        Artifact a = new Artifact();
        a.previewUrl = url;
        a.uri = url;
        File f = ArticleImageUtils.downloadImageFile(new ArtifactImageRequest(url), 0, false);
        Bitmap b = f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        if (b != null) {
            a.width = b.getWidth();
            a.height = b.getHeight();
        }
        return a;
    }

    public static Artifact fromJson(JsonObject jsonArtifact) {
        Artifact a = null;
        boolean isAnimatedGif = false;
        JsonObject jsonVideoMeta = null;
        // PascalCase keys are checked first, and the camelCase branch mirrors it. If neither id
        // key exists, the method returns null.
        if (jsonArtifact.has("ArtifactId")) {
            jsonVideoMeta = JsonHelper.getJsonObject(jsonArtifact, "VideoMeta");
            // Only the presence of a video metadata object decides whether the video subclass is
            // used.
            boolean isVideo = jsonVideoMeta != null;
            a = isVideo? new VideoArtifact() : new Artifact();
            a.kind = isVideo? 1 : 0;
            a.objectId = JsonHelper.getString(jsonArtifact, "ObjectId");
            a.artifactId = JsonHelper.getLong(jsonArtifact, "ArtifactId");
            a.previewUrl = JsonHelper.getString(jsonArtifact,"PreviewUrl");

            JsonObject jsonImageMeta = JsonHelper.getJsonObject(jsonArtifact, "PreviewMeta");
            // A missing preview metadata object leaves both dimensions at 0.
            if (jsonImageMeta != null) {
                a.width = JsonHelper.getIntOrZero(jsonImageMeta, "Width");
                a.height = JsonHelper.getIntOrZero(jsonImageMeta, "Height");
            }
            isAnimatedGif = isVideo;
        } else if (jsonArtifact.has("artifactId")) {
            jsonVideoMeta = JsonHelper.getJsonObject(jsonArtifact, "videoMeta");
            boolean isVideo = jsonVideoMeta != null;
            a = isVideo? new VideoArtifact() : new Artifact();
            a.kind = isVideo? 1 : 0;
            a.objectId = JsonHelper.getString(jsonArtifact, "objectId");
            a.artifactId = JsonHelper.getLong(jsonArtifact, "artifactId");
            a.previewUrl = JsonHelper.getString(jsonArtifact,"previewUrl");

            JsonObject jsonImageMeta = JsonHelper.getJsonObject(jsonArtifact, "previewMeta");
            if (jsonImageMeta != null) {
                a.width = JsonHelper.getIntOrZero(jsonImageMeta, "width");
                a.height = JsonHelper.getIntOrZero(jsonImageMeta, "height");
            }
            isAnimatedGif = isVideo;
        }
        // Only video artifacts get parseExtras, which does nothing in this class.
        if (isAnimatedGif) {
            a.parseExtras(jsonVideoMeta);
        }
        return a;
    }

    protected void parseExtras(JsonObject metaObject) {
    }

    /**
     * Replaces every wN-hN token with the size clamped per axis. For example, width 2000 and
     * height 900 with a 1080 limit give "w1080-h900". The aspect ratio is not kept.
     */
    public String getSizedUrl() {
        return previewUrl.replaceAll("w[0-9]+-h[0-9]+", String.format("w%s-h%s", 
                width > MAX_IMAGE_DIMENSION? MAX_IMAGE_DIMENSION : width, 
                        height > MAX_IMAGE_DIMENSION? MAX_IMAGE_DIMENSION : height));
    }
    
    public long getArtifactId() {
        return artifactId;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getHeight() {
        return height;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Reads the file id and uri rather than the preview fields, so previewUrl, width and height
     * stay unset. kind is 0 here and 1 in the single-argument constructor, which keeps no local
     * Uri.
     */
    public Artifact(JsonObject json, Uri localUri) {
        kind = 0;
        if (json.has("ArtifactId")) {
            artifactId = json.get("ArtifactId").getAsLong();
            objectId = json.get("FileId").getAsString();
            uri = json.get("Uri").getAsString();
        } else if (json.has("artifactId")) {
            artifactId = json.get("artifactId").getAsLong();
            objectId = json.get("fileId").getAsString();
            uri = json.get("uri").getAsString();
        }
        this.localUri = localUri;
    }

    public Artifact(JsonObject json) {
        kind = 1;
        if (json.has("ArtifactId")) {
            artifactId = json.get("ArtifactId").getAsLong();
            objectId = json.get("FileId").getAsString();
            uri = json.get("Uri").getAsString();
        } else if (json.has("artifactId")) {
            artifactId = json.get("artifactId").getAsLong();
            objectId = json.get("fileId").getAsString();
            uri = json.get("uri").getAsString();
        }
    }
}
