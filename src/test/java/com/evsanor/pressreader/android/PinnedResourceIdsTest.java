/*
 * Checks that numeric resource ids kept as constants still name the expected resources. It reads
 * each id's type, entry name, integer value or plural text. The plain Application is configured so
 * the test needs only the resources, not the app's start-up.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The numeric resource ids written in the code (holder constants) name the resources they were
 * pinned to in res/values/public.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void numericIdsInTheCodeResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();

        assertEquals("layout", res.getResourceTypeName(ResIdsMain.LAYOUT_DOWNLOAD_PROMPT));
        assertEquals("download_prompt", res.getResourceEntryName(ResIdsMain.LAYOUT_DOWNLOAD_PROMPT));
        assertEquals("menu", res.getResourceTypeName(ResIdsDimen.ID_2131623937));
        assertEquals("profile_menu", res.getResourceEntryName(ResIdsDimen.ID_2131623937));
        // This id must hold the integer 2.
        assertEquals(2, res.getInteger(ResIdsStyle.ID_2131427357));
        // Count 3 both selects the plural form and fills its format argument.
        assertEquals("3 months", res.getQuantityString(
                com.evsanor.pressreader.android.payment.StringIds.resId, 3, 3));
    }
}
