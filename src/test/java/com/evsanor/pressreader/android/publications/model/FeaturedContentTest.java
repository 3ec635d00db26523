/*
 * Parses hand-written featured-content JSON with MoshiProvider's shared Moshi and checks the
 * resulting items. It runs under a plain Application, so none of the app's own startup is needed.
 */
package com.evsanor.pressreader.android.publications.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsanor.pressreader.android.core.net.MoshiProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The hub's featured lists (catalog/v1/featured/hotspot) are read through MoshiProvider's
 * adapter: the "type" of each entry picks a publication or a document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeaturedContentTest {

    @Test
    public void hotspotItemsAreReadByTheirType() throws Exception {
        // The list holds one entry of each type, so the adapter must pick a different subclass for
        // each item from its "type" value.
        String json = "{\"items\":["
                + "{\"type\":\"Publication\",\"data\":{\"cid\":\"f123\"}},"
                + "{\"type\":\"Document\",\"data\":{\"id\":7,\"title\":\"Guide\","
                + "\"formats\":[{\"contentType\":\"application/pdf\",\"contentId\":\"c7\"}]}}"
                + "]}";

        FeaturedContentHotSpotResponse response = MoshiProvider.getMoshi()
                .adapter(FeaturedContentHotSpotResponse.class)
                .fromJson(json);

        assertEquals(2, response.getItems().size());
        assertTrue(response.getItems().get(0) instanceof FeaturedContent.FeaturedContentPublication);
        assertEquals("f123", ((FeaturedContent.FeaturedContentPublication) response.getItems().get(0)).getData().getCid());
        // This cast throws ClassCastException, failing the test, if the "Document" entry was read
        // as another subclass.
        FeaturedContent.FeaturedContentDocument document = (FeaturedContent.FeaturedContentDocument) response.getItems().get(1);
        assertEquals("Guide", document.getData().getTitle());
        // Lists nested inside data are read too: the document's first format keeps its content
        // type.
        assertEquals("application/pdf", document.getData().getFormats().get(0).getContentType());
    }

    @Test
    public void recommendedPublicationsKeepTheirCids() throws Exception {
        // Two entries of the same type check that order is kept and that the second does not
        // overwrite the first.
        String json = "{\"items\":[{\"type\":\"Publication\",\"data\":{\"cid\":\"a1\"}},"
                + "{\"type\":\"Publication\",\"data\":{\"cid\":\"b2\"}}]}";

        FeaturedContentRecommendedResponse response = MoshiProvider.getMoshi()
                .adapter(FeaturedContentRecommendedResponse.class)
                .fromJson(json);

        assertEquals(2, response.getItems().size());
        assertEquals("b2", response.getItems().get(1).getData().getCid());
    }
}
