/*
 * Parses a namespaced page list into Page objects and saves them to the pages table when the list
 * element closes. Each child Page start builds a page from its attributes; the end of the list
 * calls PageDb.savePages, which replaces the item's stored pages.
 */
package com.evsanor.pressreader.android.core.pages;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.pages.db.PageDb;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class PageListParser {

    private List<Page> pages;

    public PageListParser(final IssueLayout issueLayout, String ns, Element el) {

        // The end listener fires after all child pages; if no Page child was seen, nothing is
        // saved and any existing rows stay as they are.
        el.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (pages != null) {
                    PageDb.savePages(pages);
                }
            }
        });

        el.getChild(ns, "Page").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if (pages == null) {
                    pages = new ArrayList<>();
                }

                Page page = new Page();
                page.issueLayout = issueLayout;
                page.number = Integer.parseInt(attributes.getValue("PageNumber"));
                page.name = attributes.getValue("PageName");
                page.section = attributes.getValue("Section");
                // Bounds always start at the origin: W=1200 and H=1800 give "0 0 1200 1800".
                page.bounds = PageRegion.parse("0 0 " + attributes.getValue("W") + " " + attributes.getValue("H"));

                // ZoomScales is a comma-separated list of integers, and a non-numeric entry throws
                // NumberFormatException.
                String[] indexes = attributes.getValue("ZoomScales").split(",");
                page.indexes = new int[indexes.length];

                for (int i = 0; i < indexes.length; i++) {
                    page.indexes[i] = Integer.parseInt(indexes[i]);
                }

                pages.add(page);
            }
        });
    }

    /**
     * Returns the number of pages parsed so far, or 0 before the first Page.
     */
    public int getPageCount() {
        if (pages == null) {
            return 0;
        }

        return pages.size();
    }
}
