/*
 * Builds two Page objects for page 1 of one library item, only the second with bounds, and checks
 * that a HashSet holding a CacheKey for the first finds a key for the second.
 */
package com.evsanor.pressreader.android.core.glide.cachekey;

import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

import pdf.odyssey.PdfDocumentController;

@RunWith(RobolectricTestRunner.class)
public class CacheKeyTest {

    /** A key for the same page of the same issue finds the one stored, whatever the page's bounds. */
    @Test
    public void aKeyForTheSamePageFindsTheStoredOne() {
        // The returned container is unused; the call makes sure one exists before the controller
        // and keys are built.
        AppContainer.getInstance(RuntimeEnvironment.getApplication());
        MyLibraryItem item = new MyLibraryItem();
        item.setIssueId("dled20240503000000001001");
        // One controller shared by both keys, so only the pages differ.
        PdfDocumentController account = new PdfDocumentController(item, false);
        Page stored = new Page(1);
        stored.issue = item;
        Page asked = new Page(1);
        asked.issue = item;
        asked.bounds = new PageRegion(new RectF(0, 0, 100, 140));
        // HashSet.contains checks hashCode and then equals, so both must ignore bounds for this to
        // pass.
        assertTrue(new HashSet<>(Collections.singleton(new CacheKey(account, stored, false, true)))
                .contains(new CacheKey(account, asked, false, true)));
    }
}
