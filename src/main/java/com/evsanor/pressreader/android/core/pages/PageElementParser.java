/*
 * Wires android.sax listeners onto a page element so that each page in an issue's layout XML
 * becomes a Page with its links, media regions and articles. The start listener creates the page
 * from its attributes, and the child parsers collect their data while the element's children are
 * parsed. The end listener moves their results into the page, resets them for the next page and
 * appends the page to pages. Media items are also gathered across all pages in regions, and the
 * results are read through the getters once parsing has finished.
 */
package com.evsanor.pressreader.android.core.pages;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.Link;
import com.evsanor.pressreader.android.core.article.Page;
import com.evsanor.pressreader.android.core.article.PageMediaItem;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.articlexml.ArticleXmlParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

public class PageElementParser {

    /**
     * Both lists stay null until a page has ended, so the getters can return null instead of an
     * empty list.
     */
    private List<Page> pages = null;
    private List<PageMediaItem> regions = null;
    /**
     * The page being built; the start listener sets it and the end listener reads it, which relies
     * on SAX delivering start before end for each page.
     */
    private Page page;

    public PageElementParser(final IssueLayout issueLayout, final Element el, final boolean skipMedia) {

        final Link.Parser linkParser = new Link.Parser(el.getChild("link"));
        // The holder lets the anonymous listeners capture a final reference, while the media
        // parser itself stays null when media is skipped or its setup throws.
        final MutableRef<PageMediaItem.MediaIndexParser> mediaRef = new MutableRef<>();

        if (!skipMedia) {
            try {
                // A failure here is only printed, and pages are then parsed without media.
                mediaRef.value = new PageMediaItem.MediaIndexParser(issueLayout.getLayoutFile(), el.getChild("mediaRegions").getChild("mediaRegion"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        final ArticleXmlParser articleParser = new ArticleXmlParser(issueLayout, el.getChild("article"));
        // Every child listener has to be registered during construction, before the document is
        // parsed.
        linkParser.bindListeners();
        el.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                page = new Page();
                page.issueLayout = issueLayout;
                page.number = Integer.parseInt(attributes.getValue("number"));
                page.name = attributes.getValue("name");
                page.section = attributes.getValue("section");
                page.bounds = PageRegion.parse(attributes.getValue("rect"));

                // A value such as "100,200,400" becomes {100, 200, 400}; a missing attribute or a
                // non-numeric entry throws and aborts the parse.
                String[] indexes = attributes.getValue("zoom_scales").split(",");
                page.indexes = new int[indexes.length];

                for (int i = 0; i < indexes.length; i++) {
                    page.indexes[i] = Integer.parseInt(indexes[i]);
                }

                // The new page is handed to the article parser before its child article elements
                // arrive.
                articleParser.setSection(page);
            }
        });
        el.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The links are copied into the page's own list before the link parser is reset
                // for the next page.
                page.words = new ArrayList<>(linkParser.getLinks());
                linkParser.reset();
                if (!skipMedia && mediaRef.value != null && mediaRef.value.hasItems()) {
                    page.annotations = mediaRef.value.getItems();

                    if (regions == null) {
                        regions = new LinkedList<>();
                    }

                    // Each media item is stamped with the page number and also appended to the
                    // cross-page regions list, then the media parser's items are cleared for the
                    // next page.
                    for (PageMediaItem item : mediaRef.value.getItems()) {
                        item.setPageNumber(page.getNumber());
                        regions.add(item);
                    }
                    mediaRef.value.clearItems();
                }

                page.articles = articleParser.getArticles();
                articleParser.reset();

                if (pages == null) {
                    pages = new ArrayList<>();
                }

                pages.add(page);
            }
        });
    }

    public List<PageMediaItem> getRegions() {
        return regions;
    }

    public List<Page> getPages() {
        return pages;
    }

    /**
     * Only the pages are dropped; regions keep accumulating.
     */
    public void clearPages() {
        pages = null;
    }

}
