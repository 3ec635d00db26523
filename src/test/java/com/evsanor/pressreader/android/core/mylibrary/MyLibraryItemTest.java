package com.evsanor.pressreader.android.core.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.document.DocumentLibraryItem;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.publications.model.Document;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The ready bit of a library item follows its parts. It is set once every required part
 * is there, and revalidate takes it back when a part's file goes missing, so the library shows the
 * issue as not downloaded and the download manager fetches the part again.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryItemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void container() {
        AppContainer.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void revalidateTakesTheReadyBitBackWhenAPartGoesMissing() throws Exception {
        File dir = tmp.newFolder("issue");
        MyLibraryItem item = new MyLibraryItem();
        item.issueId = "dled20240503000000001001";
        item.setLocalDir(dir);
        for (String part : new String[]{"layout", "pages", "small_pages", "zooms"}) zip(new File(dir, part));
        new FileOutputStream(new File(dir, "pdf")).close();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "thumbnail"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Every part downloaded (both the PDF and the zoom images, whichever this device reads).
        item.flagState.set(item.requiredFlags | 0x20 | 0x80);
        item.setRowId(MyLibraryItemDbAdapter.insert(item));

        item.revalidate();
        assertTrue("all parts there", item.isDownloaded());

        assertTrue(new File(dir, "pages").delete());
        item.revalidate();
        assertFalse("the pages are gone", item.isDownloaded());
        assertFalse(item.hasPagesFlag());
        assertTrue("the other parts stay", item.hasLayoutFlag() && item.hasThumbnailFlag() && item.hasSmallPagesFlag());

        // The state the library reads back on the next start is the one without the pages.
        MyLibraryItem stored = new MyLibraryEvents(AppContainer.peekInstance().getAccount()).findById(item.getRowId());
        assertEquals(item.getFlags(), stored.getFlags());
        assertFalse(stored.isDownloaded());
    }

    @Test
    public void anIssueWithoutSmartLayoutIsReadyWithoutItsSearchAndExpungeParts() {
        MyLibraryItem item = new MyLibraryItem();
        item.flagState.set(item.requiredFlags & ~8 & ~0x200);

        item.enableSmart = true;
        item.updateFlags();
        assertFalse("a smart issue waits for its layout", item.isDownloaded());

        item.enableSmart = false;
        item.updateFlags();
        assertTrue(item.isDownloaded());
    }

    /** A document whose formats have no pages yet counts none (the count threw NoSuchElementException). */
    @Test
    public void aDocumentWithoutPagesCountsNone() {
        Document document = new Document(5002, "Harbour Visitor Guide", null, null, null, null,
                Collections.singletonList(new Document.Format("pdf", "5002-pdf", null, Collections.emptyList())));
        assertEquals(0, new DocumentLibraryItem(document).getPageCount());
    }

    private static void zip(File file) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("part"));
            out.write(1);
            out.closeEntry();
        }
    }
}
