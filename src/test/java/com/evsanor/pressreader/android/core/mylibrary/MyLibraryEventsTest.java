/*
 * The first test fills a MyLibraryItem with a distinct value in each field it sets, inserts it
 * with MyLibraryItemDbAdapter.insert and reads it back by row id through a new MyLibraryEvents, so
 * a column written under one name and read under another shows up as a mismatch. The second
 * inserts three bare items and looks them up by cid and day, by key and by cid alone.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.di.AppContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The library keeps its items in my_library_items. What MyLibraryItemDbAdapter writes, the
 * library reads back under the same columns on the next start, and finds by title and day.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryEventsTest {

    @Test
    public void aStoredItemComesBackAsItWasWritten() throws Exception {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        // Two formats: the last read date is kept to the day, the purchase date to the second, so
        // the round trip also checks time of day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        MyLibraryItem item = new MyLibraryItem();
        item.issueId = "spwk20240504000000002001";
        item.title = "Sport Weekly";
        item.pageCount = 12;
        item.enableSmart = true;
        item.sourceId = "Sport Group";
        item.ownerName = "ca";
        item.sectionName = "en";
        // 0x40 | 4 | 8 is 76; the same combined value must come back from getFlags.
        item.flagState.set(0x40 | 4 | 8);
        // Two different labels, so the comparison below checks that both come back.
        item.addLabel("http://127.0.0.1/license?a=1");
        item.addLabel("http://127.0.0.1/license?b=2");
        item.pageNumber = 5;
        item.certificate = "cert";
        item.rightToLeft = true;
        // Read back as a boxed Long, hence Long.valueOf in the check.
        item.messageId = 77;
        item.lastReadDate = day.parse("2024-05-05");
        item.purchaseDate = time.parse("2024-06-01 10:20:30");
        item.preventCleanup = true;
        item.serviceName = container.getSettings().getServiceName();
        item.soundDisabled = 1;
        item.layoutVersion = 2;
        item.languageSupport = 1;
        item.starred = true;
        item.commentsDisabled = true;
        item.compressed = true;
        item.wordpressDisabled = true;
        item.encryptionMode = 3;
        item.shortTitle = "Extra";
        item.parentCid = "spwk";
        item.backgroundColor = 0x123456;
        item.setPreviewWidth(600);
        item.setPreviewHeight(800);
        item.messageDate = 1234;
        item.expungeVersion = "7";
        item.sentTime = 5678;
        item.setPublicationType(Publication.PublicationType.Magazine);
        item.setSchedule("weekly");
        item.setScreenshotProtection(2);
        item.setExternalId("extra-data");
        item.setSampleContent(true);
        item.setRenewError(true);
        // The local directory is compared by absolute path after reading, not as a File object.
        item.setLocalDir(new File(RuntimeEnvironment.getApplication().getFilesDir(), "spwk"));
        // insert returns the new row id, the only handle findById needs.
        long rowId = MyLibraryItemDbAdapter.insert(item);

        MyLibraryItem read = new MyLibraryEvents(container.getAccount()).findById(rowId);
        assertEquals(item.getIssueId(), read.getIssueId());
        assertEquals("Sport Weekly", read.getTitle());
        assertEquals(12, read.getPageCount());
        assertTrue(read.getEnableSmart());
        assertEquals("Sport Group", read.getSourceId());
        assertEquals("ca", read.getOwnerName());
        assertEquals("en", read.getSectionName());
        assertEquals(0x40 | 4 | 8, read.getFlags());
        assertEquals(item.getLabels(), read.getLabels());
        assertEquals(5, read.getCurrentPage());
        assertEquals("cert", read.getCertificate());
        assertTrue(read.isRightToLeft());
        assertEquals(Long.valueOf(77), read.getMessageId());
        assertEquals(item.getLastReadDate(), read.getLastReadDate());
        assertEquals(item.getPurchaseDate(), read.getPurchaseDate());
        assertTrue(read.isPreventCleanup());
        assertEquals(item.getServiceName(), read.getServiceName());
        assertEquals(1, read.getSoundDisabled());
        assertEquals(2, read.getLayoutVersion());
        assertEquals(1, read.getLanguageSupport());
        assertTrue(read.isOpened());
        assertTrue(read.isCommentingDisabled());
        assertTrue(read.isCompressed());
        assertTrue(read.isWordpressDisabled());
        assertEquals(3, read.encryptionMode);
        assertEquals("Extra", read.getShortTitle());
        assertEquals("spwk", read.getParentCid());
        assertEquals(0x123456, read.getBackgroundColor());
        assertEquals(600, read.getPreviewWidth());
        assertEquals(800, read.getPreviewHeight());
        assertEquals(1234, read.getMessageDate());
        assertEquals("7", read.getExpungeVersion());
        assertEquals(5678, read.getSentTime());
        assertEquals(Publication.PublicationType.Magazine, read.getPublicationType());
        assertEquals("weekly", read.getSchedule());
        // Boxed like messageId: the screenshot protection comes back as an Integer.
        assertEquals(Integer.valueOf(2), read.getScreenshotProtection());
        assertEquals("extra-data", read.getExternalId());
        assertTrue(read.isSampleContent());
        assertTrue(read.isRenewError());
        assertEquals(item.getLocalDir().getAbsolutePath(), read.getLocalDir().getAbsolutePath());
    }

    @Test
    public void anItemIsFoundByItsTitleAndDay() throws Exception {
        AppContainer container = AppContainer.getInstance(RuntimeEnvironment.getApplication());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Two wkrv issues a day apart and a dled issue on the same day as the second, so lookups
        // must separate them by cid and by day; each id begins with the cid followed by the date,
        // as the finds below show.
        for (String id : Arrays.asList("wkrv20240502000000001001", "wkrv20240503000000001001", "dled20240503000000001001")) {
            MyLibraryItem item = new MyLibraryItem();
            item.issueId = id;
            // Each item gets expunge version 0; nothing else is set.
            item.expungeVersion = "0";
            MyLibraryItemDbAdapter.insert(item);
        }
        MyLibraryEvents library = new MyLibraryEvents(container.getAccount());

        // Upper-case WKRV still matches, and the date picks the 3rd over the 2nd while dled, on
        // the same day, is left out.
        MyLibraryItem found = library.findByCidAndDate("WKRV", day.parse("2024-05-03"));
        assertEquals("wkrv20240503000000001001", found.getIssueId());
        // assertSame: the key lookup returns the very object the date lookup found, not an equal
        // copy.
        assertSame(found, library.findByKeyIgnoreCase("WKRV20240503000000001001"));
        // No wkrv item on the 4th, so the result is null rather than the nearest day.
        assertNull(library.findByCidAndDate("wkrv", day.parse("2024-05-04")));
        // Both wkrv items count; dled does not.
        assertEquals(2, library.getByCid("wkrv").size());
    }
}
