/*
 * Rebuilds an issue's Page list from the rows PageDb.savePages stored, giving each page its
 * number, name, section, origin-based bounds and zoom scales. Links, media and articles are not
 * filled here.
 */
package com.evsanor.pressreader.android.core.pages;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.pages.db.PageDb;

import java.util.ArrayList;
import java.util.List;

public class PageLoader {

    private final IssueLayout issue;

    public PageLoader(IssueLayout issue) {
        this.issue = issue;
    }

    public List<Page> loadPages() {
        List<Page> pages = new ArrayList<>();

        // A null issue or a null cursor gives an empty list, never null.
        if (issue == null) {
            return pages;
        }

        Cursor pagesCursor = PageDb.queryPages(issue.getLibraryItem());
        if (pagesCursor == null) {
            return pages;
        }


        try {
            // Column indices are looked up once, before the loop.
            int numberIndex = pagesCursor.getColumnIndex("page_number");
            int nameIndex = pagesCursor.getColumnIndex("page_name");
            int sectionIndex = pagesCursor.getColumnIndex("section_name");
            int widthIndex = pagesCursor.getColumnIndex("width");
            int heightIndex = pagesCursor.getColumnIndex("height");
            int zoomScalesIndex = pagesCursor.getColumnIndex("zoom_scales");

            while (pagesCursor.moveToNext()) {
                Page page = new Page();

                page.issueLayout = issue;
                page.number = pagesCursor.getInt(numberIndex);
                page.name = pagesCursor.getString(nameIndex);
                page.section = pagesCursor.getString(sectionIndex);
                // Stored width 1200 and height 1800 become "0 0 1200 1800", the same form the XML
                // parser uses.
                page.bounds = PageRegion.parse("0 0 " + pagesCursor.getInt(widthIndex) + " " + pagesCursor.getInt(heightIndex));

                // Expects the comma-joined text savePages wrote; an empty string splits into one
                // empty entry, which makes parseInt throw.
                String[] indexes = pagesCursor.getString(zoomScalesIndex).split(",");
                page.indexes = new int[indexes.length];

                for (int i = 0; i < indexes.length; i++) {
                    page.indexes[i] = Integer.parseInt(indexes[i]);
                }

                pages.add(page);
            }
        } finally {
            // The cursor is closed even when parsing a row throws.
            pagesCursor.close();
        }

        return pages;
    }

}
