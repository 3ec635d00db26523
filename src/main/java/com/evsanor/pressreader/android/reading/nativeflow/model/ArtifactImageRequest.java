/*
 * Adapts an Artifact or a plain URL into the ImageBlock shape by filling the inherited rect and
 * url fields.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.evsanor.pressreader.android.core.article.ImageBlock;
import com.evsanor.pressreader.android.core.article.PageRegion;

public class ArtifactImageRequest extends ImageBlock {

    private Artifact artifact;

    public ArtifactImageRequest(Artifact artifact) {
        this.artifact = artifact;
        // Uses the same per-axis clamp as getSizedUrl, so the request URL and rect agree.
        int w = artifact.getWidth() > Artifact.MAX_IMAGE_DIMENSION ? Artifact.MAX_IMAGE_DIMENSION : artifact.getWidth();
        int h = artifact.getHeight() > Artifact.MAX_IMAGE_DIMENSION ? Artifact.MAX_IMAGE_DIMENSION : artifact.getHeight();
        rect = new PageRegion(0, 0, w, h);
        url = artifact.getPreviewUrl().replaceAll("w[0-9]+-h[0-9]+", String.format("w%s-h%s", rect.width, rect.height));
    }

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Uses a zero-sized rect and keeps the URL as given. Artifact.fromUrl uses this form.
     */
    public ArtifactImageRequest(String url) {
        rect = new PageRegion(0,0, 0,0);
        this.url = url;
    }
    
}
