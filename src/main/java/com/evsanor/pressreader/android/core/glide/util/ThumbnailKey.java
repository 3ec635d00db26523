/*
 * Glide URL model whose cache key appends a thumbnail suffix, so its cache entry stays apart from
 * a plain GlideUrl for the same address.
 */
package com.evsanor.pressreader.android.core.glide.util;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Objects;

public class ThumbnailKey extends GlideUrl {
    private String suffix;

    private ThumbnailKey(String originalId, String suffix) {
        super(originalId);
        this.suffix = suffix;
    }

    public static GlideUrl create(String originalId, String suffix) {
        // With originalId "a" and suffix "_s", the URL is "a_s" and the cache key is
        // "a_sthumbnail_s".
        return new ThumbnailKey(originalId + suffix, "thumbnail" + suffix);
    }

    @Override
    public String getCacheKey() {
        return super.getCacheKey() + suffix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ThumbnailKey that = (ThumbnailKey) o;
        return Objects.equals(suffix, that.suffix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), suffix);
    }

    @Override
    public String toString() {
        // Returns the base cache key, without the thumbnail suffix that getCacheKey appends.
        return super.getCacheKey();
    }
}
