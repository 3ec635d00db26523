/*
 * nearestSmallSize rounds a height to the closer bucket: 480 goes up to 500, 420 down to 400.
 */
package com.evsanor.pressreader.android.core.glide;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageSizeBucketsTest {

    @Test
    public void aHeightSnapsToTheNearerBucket() {
        assertEquals(500, ImageSizeBuckets.nearestSmallSize(480));
        assertEquals(400, ImageSizeBuckets.nearestSmallSize(420));
    }
}
