/*
 * Writes an issue's layout zip into a temporary folder and loads it with IssueLayout.load,
 * checking its pages, readable articles, section starts and right-to-left page order. The second
 * test stores the pages parsed from such a zip in PageDb under an inserted library item. It then
 * loads a fresh item that shares that row id and folder but has flags 0, and expects the same
 * pages back from the stored list. A container created before each test is in place for the
 * loaders and the database adapters.
 */
package com.evsanor.pressreader.android.core.article;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.pages.db.PageDb;
import com.evsanor.pressreader.android.di.AppContainer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The page reader and the text view read an issue's pages, sections and articles from
 * the layout file the download left (layout.xml in a zip); without one, from the page list stored
 * for the item.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueLayoutTest {
    /**
     * Fifteen repeats of 19 characters give 285 characters, enough for r1 and r3 to pass the
     * length minimum, while SHORT keeps c1 out.
     */
    private static final String LONG = repeat("Long article text. ", 15);
    private static final String SHORT = "A caption.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void container() {
        // Creates the container from the Robolectric application before each test; its return
        // value is not needed.
        AppContainer.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theLayoutGivesPagesSectionsAndTheArticlesLongEnoughToRead() throws Exception {
        // Flag value 8 is what both tests use for an item whose layout file is read; the second
        // test's item with 0 reads the stored page list instead.
        MyLibraryItem item = item(tmp.newFolder(), 8, true);
        writeLayout(item.getLayoutFile());

        IssueLayout layout = IssueLayout.load(item);

        List<Page> pages = layout.getPages();
        assertEquals(3, pages.size());
        assertEquals("A2", pages.get(1).getName());
        assertEquals(2, pages.get(1).getNumber());
        // The layout's rect 0 0 900 1200 gives the 1200 height, and zoom_scales 100,150,200
        // becomes the index array.
        assertEquals(1200, pages.get(1).getBounds().height);
        assertArrayEquals(new int[]{100, 150, 200}, pages.get(1).getIndexes());
        // Only the article whose text passes the configured minimum length stays on page 1.
        assertEquals(1, pages.get(0).getArticles().size());
        assertEquals("r1", pages.get(0).getArticles().get(0).getName());
        // Two articles in all: r1 from page 1 and r3 from page 3; c1 is dropped for its short
        // text, and page 2 has none.
        assertEquals(2, layout.getArticles().size());
        // Sections start where the section changes (News on page 1, Sport on page 3), listed from
        // the back for a right-to-left issue.
        assertEquals("[3, 1]", numbers(layout.getSectionStarts()));
        // A right-to-left issue is laid out from its last page.
        assertEquals("[3, 2, 1]", numbers(layout.getOrderedPages(true)));
    }

    @Test
    public void withoutALayoutThePagesComeFromTheStoredPageList() throws Exception {
        File dir = tmp.newFolder();
        MyLibraryItem withLayout = item(dir, 8, false);
        writeLayout(withLayout.getLayoutFile());
        // Inserting gives the item a row id, which is set on it before its layout's pages are
        // loaded and saved.
        withLayout.setRowId(MyLibraryItemDbAdapter.insert(withLayout));
        PageDb.savePages(IssueLayout.load(withLayout).getPages());

        // Same folder, so the layout zip is still on disk, yet flags 0 and the shared row id make
        // load return the stored pages.
        MyLibraryItem stored = item(dir, 0, false);
        stored.setRowId(withLayout.getRowId());
        List<Page> pages = IssueLayout.load(stored).getPages();

        assertEquals("[1, 2, 3]", numbers(pages));
        Page page = pages.get(2);
        assertEquals("A3", page.getName());
        assertEquals("Sport", page.getSection());
        // Width, height, section and zoom indexes surviving the round trip show that the stored
        // list keeps each page attribute the layout gave.
        assertEquals(900, page.getBounds().width);
        assertEquals(1200, page.getBounds().height);
        assertArrayEquals(new int[]{100, 150, 200}, page.getIndexes());
    }

    private static MyLibraryItem item(File dir, int flags, boolean rtl) {
        // Double-brace initialization: an anonymous subclass whose instance initializer sets the
        // item's fields directly.
        MyLibraryItem item = new MyLibraryItem() {{
            issueId = "dled20240503000000001001";
            flagState.set(flags);
            rightToLeft = rtl;
        }};
        item.setLocalDir(dir);
        return item;
    }

    /** Three pages (News, News, Sport); page 1 holds a long article and a caption too short to read. */
    private static void writeLayout(File file) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<issue ID=\"dled20240503000000001001\" title=\"Daily Ledger\" language=\"en\" version=\"1\">\n");
        // Pages 1 and 2 share News, so only pages 1 and 3 start a section.
        String[] sections = {"News", "News", "Sport"};
        for (int page = 1; page <= 3; page++) {
            xml.append("<page number=\"").append(page).append("\" name=\"A").append(page).append("\" section=\"")
                    .append(sections[page - 1]).append("\" rect=\"0 0 900 1200\" zoom_scales=\"100,150,200\">\n");
            // Page 1 gets r1 and c1, page 2 gets no article and page 3 gets r3; each names its
            // text entry inside the same zip.
            if (page != 2) xml.append(article("r" + page, "text/r" + page + ".txt"));
            if (page == 1) xml.append(article("c1", "text/c1.txt"));
            xml.append("</page>\n");
        }
        xml.append("</issue>\n");
        // Try-with-resources closes the zip stream, which finishes the archive so it can be read
        // back as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            put(out, "layout.xml", xml.toString());
            put(out, "text/r1.txt", LONG);
            put(out, "text/r3.txt", LONG);
            put(out, "text/c1.txt", SHORT);
        }
    }

    private static String article(String id, String text) {
        // The AID is a name-based UUID of the id's bytes, so the same id always yields the same
        // AID.
        return "<article AID=\"" + java.util.UUID.nameUUIDFromBytes(id.getBytes()) + "\" region-id=\"" + id
                + "\" article-key=\"" + id + "\" article-rate=\"1.0\">"
                + "<title><text>Title " + id + "</text><rect>10 10 300 24</rect></title>"
                + "<text file=\"" + text + "\"/><rect>10 10 300 400</rect></article>\n";
    }

    private static void put(ZipOutputStream out, String name, String content) throws Exception {
        // Each entry is closed before the next one is opened, as ZipOutputStream writes one entry
        // at a time.
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private static String numbers(List<Page> pages) {
        List<Integer> numbers = new ArrayList<>();
        for (Page page : pages) numbers.add(page.getNumber());
        return numbers.toString();
    }

    private static String repeat(String s, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) sb.append(s);
        return sb.toString();
    }
}
