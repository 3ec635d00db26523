/*
 * Builds an issue's page and article model for a library item and answers lookups against it. load
 * drives the sequence: it parses the zipped layout XML through SAX listeners, caching media
 * regions beside it, then drops articles that are too short or lack a lead. It falls back to
 * PageLoader when no pages came out, derives section names and attaches page labels. Article
 * lookups read a lazily built flat list and a map filled through addArticle. loadIssues later
 * fetches page sets from the network and flags the pages they cover. Pages are stored in issue
 * order; right-to-left only changes the order given to UI callers and section starts.
 */
package com.evsanor.pressreader.android.core.article;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.labels.LabelLoader;
import com.evsanor.pressreader.android.core.labels.PageLabel;
import com.evsanor.pressreader.android.core.pages.PageElementParser;
import com.evsanor.pressreader.android.core.pages.PageListParser;
import com.evsanor.pressreader.android.core.pages.PageLoader;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.PageSetService;
import com.evsanor.pressreader.android.di.AppContainer;

import com.evsanor.pressreader.android.util.FileHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.xml.sax.Attributes;

public class IssueLayout {

    /**
     * Set from the library item's right-to-left flag; it affects only getOrderedPages with a UI
     * request and the order returned by getSectionStarts.
     */
    private boolean reversed;
    /**
     * One entry per page, with page number n at index n-1; getPage, the label step in load and the
     * media cache all index it that way. Null until parsing or PageLoader fills it.
     */
    protected List<Page> pages;
    /**
     * Built by getArticles on first use and cached from then on, so articles removed from pages
     * afterwards still appear here.
     */
    private List<String> articleNames;
    private List<Article> articles;
    /**
     * Filled only through addArticle, keyed by the text of the article URL; hasArticles and
     * getArticleCount count this map, not the page lists.
     */
    private final HashMap<String, Article> articlesById = new HashMap<>();
    /**
     * Page sets from the last successful loadIssues; null before that.
     */
    private List<com.evsanor.pressreader.android.reading.nativeflow.model.Issue> issues;

    private MyLibraryItem libraryItem;

    protected IssueLayout() {
    }

    protected IssueLayout(MyLibraryItem libraryItem) {
        this.libraryItem = libraryItem;
    }

    /**
     * Returns null only when neither the layout file nor PageLoader produced a page list. The two
     * filters run only on parsed layouts, because they read article content from the zip.
     */
    public static IssueLayout load(MyLibraryItem libraryItem) {
        IssueLayout layout = new IssueLayout(libraryItem);
        layout.setReversed(libraryItem.isRightToLeft());

        if (libraryItem.hasLayoutFlag() && libraryItem.hasLayoutFile()) {
            layout.parseLayout();
            layout.filterTextLength();
            layout.filterByLead();
        }

        // Reached when the item has no layout flag or file, or when the zip had no layout.xml or
        // parsing failed before the root element closed.
        if (layout.pages == null) {
            layout.initPages();
        }

        if (layout.pages == null) {
            return null;
        }

        layout.applySectionNames();

        // Label page numbers are 1-based, so a label for page 3 lands in pages.get(2); each must
        // lie within 1 to the page count.
        List<PageLabel> labels = LabelLoader.loadLabels(layout);
        if (labels != null) {
            if (!labels.isEmpty()) {
                for (PageLabel label : labels) {
                    int pageNumber = label.getPageNumber();
                    Page page = layout.pages.get(pageNumber - 1);
                    if (page.sections == null) {
                        page.sections = new ArrayList<>();
                    }
                    page.sections.add(label);
                }
            }
        }

        return layout.pages != null ? layout : null;
    }

    /**
     * Wires SAX listeners to the issue root, then streams layout.xml from the zipped layout file
     * through them, with page elements handled by PageElementParser. Any exception, including a
     * missing or non-numeric version attribute, is printed and leaves pages as they were.
     */
    private void parseLayout() {
        RootElement root = new RootElement("issue");

        // Whether this cache exists decides the parser mode: without it, regions are collected
        // from the XML and written here when the root closes.
        final File mediaFile = new File(libraryItem.getDirectory(true), "media_content");
        final boolean hasMedia = mediaFile.exists();

        final PageElementParser pageParser = new PageElementParser(this, root.getChild("page"), hasMedia);

        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String issueId = attributes.getValue("ID");
                String title = attributes.getValue("title");
                String cultureInfo = attributes.getValue("language");
                int version = Integer.parseInt(attributes.getValue("version"));

                // Issue info already on the library item is kept; only a parse that finds none
                // supplies it.
                if (libraryItem.getIssueInfo() == null) {
                    libraryItem.setIssueInfo(new Issue(issueId, title, cultureInfo, version));
                }
            }
        });

        root.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Pages are handed over only when the root element closes, so a truncated file
                // leaves pages null.
                pages = pageParser.getPages();
                pageParser.clearPages();

                // Media regions are cached as JSON on the first parse and read back from the cache afterwards
                if (!hasMedia) {
                    if (pageParser.getRegions() != null && pageParser.getRegions().size() > 0) {
                        JSONArray array = new JSONArray();
                        for (PageMediaItem item : pageParser.getRegions()) {
                            array.put(item.toJson());
                        }
                        // A failed write leaves no cache, so the next parse reads the regions again.
                        try {
                            FileHelper.StreamUtils.writeToFile(array.toString(), mediaFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray;
                        try (FileInputStream fis = new FileInputStream(mediaFile)) {
                            jsonArray = parser.parse(FileHelper.StreamUtils.readStream(fis).toString()).getAsJsonArray();
                        }

                        for (JsonElement jsonItem : jsonArray) {
                            // Each array element is read as a string and parsed again into an
                            // object; the item's page number is 1-based.
                            PageMediaItem item = new PageMediaItem(parser.parse(jsonItem.getAsString()).getAsJsonObject());

                            Page p = pages.get(item.getPageNumber() - 1);
                            if (p.getAnnotations() == null) {
                                p.setAnnotations(new ArrayList<>());
                            }

                            // Playable items are stored in the form the license manager resolves
                            // them to; others go in as read.
                            if (item.isPlayable()) {
                                p.getAnnotations().add(AppContainer.peekInstance().getLicenseManager().resolve(item));
                            } else {
                                p.getAnnotations().add(item);
                            }
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }

                }
            }
        });

        ZipFile zipFile = null;
        InputStream isLayout = null;
        try {
            zipFile = new ZipFile(libraryItem.getLayoutFile());
            // Without a layout.xml entry nothing is parsed and pages stay null, which sends load
            // to PageLoader.
            ZipEntry layoutEntry = zipFile.getEntry("layout.xml");
            if (layoutEntry != null) {
                isLayout = zipFile.getInputStream(layoutEntry);
                Xml.parse(new InputStreamReader(isLayout, StandardCharsets.UTF_8), root.getContentHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the zip it came from; close failures are ignored.
            if (isLayout != null) {
                try {
                    isLayout.close();
                } catch (IOException ignore) {
                }
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // Keeps only articles whose text is longer than the configured minimum
    private void filterTextLength() {
        List<Page> pages = getPages();
        if (pages == null) {
            return;
        }


        // Article content is loaded for every page from one opened zip before any length is
        // measured; a failure stops loading for the remaining articles, but the filter below still
        // runs.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(getLayoutFile());
            for (Page p : getPages()) {
                List<Article> articles = p.getArticles();
                if (articles != null && !articles.isEmpty()) {
                    for (Article a : articles) {
                        a.loadFromZip(zipFile);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            FileHelper.StreamUtils.closeQuietly(zipFile);
        }

        for (Page p : getPages()) {
            List<Article> articles = p.getArticles();
            List<Article> validArticles = new ArrayList<>();
            if (articles != null && !articles.isEmpty()) {
                for (Article a : articles) {
                    // The running total counts non-empty pieces only, and the article is kept as
                    // soon as it exceeds the reading-settings threshold. Example: with threshold
                    // 100 and pieces of 60 and 50 characters the total goes 60, then 110, so the
                    // article is kept at the second piece; one totaling exactly 100 is dropped.
                    int currentLength = 0;
                    for (String text : a.collectText(true, true, false)) {
                        if (!TextUtils.isEmpty(text)) {
                            currentLength += text.length();
                        }

                        if (currentLength > AppContainer.peekInstance().getCoreServices().getReadingSettings().getMinArticleWidth()) {
                            validArticles.add(a);
                            break;
                        }
                    }
                }

                // The page list is replaced only when something was dropped, so unchanged pages
                // keep their original list object.
                if (validArticles.size() != articles.size()) {
                    p.setArticles(validArticles);
                }
            }
        }
    }

    /**
     * Keeps only articles with a non-null lead; it runs after the length filter and sees its
     * result.
     */
    private void filterByLead() {
        if (getPages() == null) {
            return;
        }

        for (Page p : getPages()) {
            List<Article> articles = p.getArticles();
            List<Article> validArticles = new ArrayList<>();
            if (articles != null && !articles.isEmpty()) {
                for (Article a : articles) {
                    if (a.getLead() != null) {
                        validArticles.add(a);
                    }
                }

                if (validArticles.size() != articles.size()) {
                    p.setArticles(validArticles);
                }
            }
        }
    }

    /**
     * With more than one page, a single section start means every page shares the same non-empty
     * section, since each empty-section page and each change of section adds a start. In that case
     * each page's own name becomes its section.
     */
    private void applySectionNames() {
        if (getSectionStarts().size() == 1 && getPages().size() > 1) {
            for (Page page : pages) {
                page.setSection(page.getName());
            }
        }
    }

    /**
     * The parser gets a fresh layout bound to the item, not one built by load, so nothing from
     * parseLayout is reused.
     */
    public static PageListParser createParser(MyLibraryItem libraryItem, String version, Element root) {
        IssueLayout layout = new IssueLayout(libraryItem);

        return new PageListParser(layout, version, root);
    }

    /**
     * Same as loadIssues without a completion callback.
     */
    public Disposable subscribe() {
        return loadIssues(null);
    }


    /**
     * Fetches the page sets for the item's issue, then their collections in one request keyed by
     * the set ids, and attaches each set's collection as its sections. On success the result
     * replaces issues and pages are flagged, so pages must already be loaded. Errors are logged by
     * message only and onSuccess is not run.
     */
    public Disposable loadIssues(final Runnable onSuccess) {
        final Service service = AppContainer.peekInstance().getAccount().getServiceOrDefault(getLibraryItem().getServiceName());


        return PageSetService.getPageSets(service, getLibraryItem().getIssueId()).flatMap(issues -> {
            Set<String> issueIds = new HashSet<>();
            for (com.evsanor.pressreader.android.reading.nativeflow.model.Issue i : issues) {
                issueIds.add(i.getId());
            }

            return PageSetService.getCollectionsByIssue(service, issueIds).map(collections -> {
                for (com.evsanor.pressreader.android.reading.nativeflow.model.Issue i : issues) {
                    i.setSections(collections.get(i.getId()));
                }
                return issues;
            });
        }).subscribe(
                new Consumer<List<com.evsanor.pressreader.android.reading.nativeflow.model.Issue>>() {
                    @Override
                    public void accept(List<com.evsanor.pressreader.android.reading.nativeflow.model.Issue> issues) {
                        IssueLayout.this.issues = issues;

                        // Pages listed in no set are set unflagged, so a repeated load also clears
                        // earlier flags.
                        Set<Integer> flaggedPages = new HashSet<>();

                        for (com.evsanor.pressreader.android.reading.nativeflow.model.Issue i : IssueLayout.this.issues) {
                            flaggedPages.addAll(i.getPages());
                        }

                        for (Page p : pages) {
                            p.setFlagged(flaggedPages.contains(p.getNumber()));
                        }

                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Logger.log("IssueLayout", e.getMessage());
                    }
                }
        );
    }

    public void initPages() {
        pages = new PageLoader(this).loadPages();
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * String.valueOf of the URL is the key getArticleById matches against a UUID's text form; a
     * second article with the same URL replaces the first.
     */
    public void addArticle(Article a) {
        articlesById.put(String.valueOf(a.getUrl()), a);
    }

    public boolean hasArticles() {
        return !articlesById.isEmpty();
    }

    /**
     * @deprecated - use "hasArticles"
     */
    @Deprecated
    public boolean hasArticlesLegacy() {
        return hasArticles();
    }

    /**
     * Collects every article whose display name, name or URL equals the pattern exactly, in page
     * order; an empty or null pattern gives an empty list.
     */
    public List<Article> findArticles(String namePattern) {
        List<Article> result = new LinkedList<>();

        if (!TextUtils.isEmpty(namePattern)) {
            for (Article a : getArticles()) {
                if (namePattern.equals(a.getDisplayName()) || namePattern.equals(a.getName()) || namePattern.equals(a.getUrl())) {
                    result.add(a);
                }
            }
        }

        return result;
    }

    /**
     * Same matching as findArticles, but returns the first hit in page order, or null.
     */
    public Article findArticle(String namePattern) {
        if (TextUtils.isEmpty(namePattern)) {
            return null;
        }

        for (Article a : getArticles()) {
            if (a.getDisplayName().equals(namePattern) || a.getName().equals(namePattern) || namePattern.equals(a.getUrl())) {
                return a;
            }
        }

        return null;
    }

    public Article getArticleById(UUID key) {
        return key != null ? articlesById.get(String.valueOf(key)) : null;
    }

    public int getArticleCount() {
        return articlesById.size();
    }

    /**
     * Built alongside articles by getArticles, one display name per article in the same order.
     */
    public List<String> getArticleNames() {
        if (articleNames == null) {
            getArticles();
        }

        return articleNames;
    }

    public List<Article> getArticleList() {
        return getArticles();
    }

    /**
     * The first call flattens all page article lists in stored page order and caches both lists;
     * the map count only sizes them. With no pages both lists stay empty.
     */
    public List<Article> getArticles() {
        if (articles == null) {
            articles = new ArrayList<>(getArticleCount());
            articleNames = new ArrayList<>(getArticleCount());
            if (getPages() != null) {
                for (Page p : getPages()) {
                    if (p.getArticles() != null) {
                        for (Article a : p.getArticles()) {
                            articles.add(a);
                            articleNames.add(a.getDisplayName());
                        }
                    }
                }
            }
        }

        return articles;
    }

    public File getLayoutFile() {
        return libraryItem.getLayoutFile();
    }

    /**
     * Returns a window of up to 40 names starting at index page, so page is an offset, not a page
     * number. Example: with 95 names, page 80 gives indices 80 to 94; page must lie between 0 and
     * the name count.
     */
    public List<String> getArticleNamePage(int page) {
        if (articleNames == null) {
            getArticles();
        }

        int end = page + 40;
        return articleNames.subList(page, end > articleNames.size() ? articleNames.size() : end);
    }

    public MyLibraryItem getLibraryItem() {
        return libraryItem;
    }

    /**
     * Page numbers are 1-based; 0, negatives and numbers past the end give null.
     */
    public Page getPage(int pageNumber) {
        return pageNumber <= pages.size() && pageNumber > 0 ? pages.get(pageNumber - 1) : null;
    }

    /**
     * Returns the first loaded page set whose pages match the given numbers by hasSamePages, or
     * null when none matches or loadIssues has not succeeded.
     */
    public com.evsanor.pressreader.android.reading.nativeflow.model.Issue getIssueForPages(Set<Integer> pageNumbers) {
        if (issues == null) {
            return null;
        }

        for (com.evsanor.pressreader.android.reading.nativeflow.model.Issue i : issues) {
            if (i.hasSamePages(pageNumbers)) {
                return i;
            }
        }

        return null;
    }

    public List<com.evsanor.pressreader.android.reading.nativeflow.model.Issue> getIssues() {
        return issues;
    }

    public List<Page> getPages() {
        return getOrderedPages(false);
    }

    /**
     * Only a UI request on a right-to-left issue gets a reversed copy, e.g. pages 1, 2, 3 become
     * 3, 2, 1; every other case returns the stored list itself.
     */
    public List<Page> getOrderedPages(boolean isUiLayout) {
        if (pages == null || pages.isEmpty() || !isUiLayout || !isRightToLeft()) {
            return pages;
        }

        List<Page> reversedPages = new ArrayList<>();
        for (int i = pages.size() - 1; i >= 0; i--) {
            reversedPages.add(pages.get(i));
        }
        return reversedPages;
    }

    /**
     * Walks pages in stored order. A page with no section is always its own start, and a named
     * section starts where it differs from the last named section seen. Example: sections A,
     * empty, A, B give starts at pages 1, 2 and 4, because the empty page does not reset the
     * tracked section. For right-to-left issues each start is inserted at the front, giving 4, 2,
     * 1.
     */
    public List<Page> getSectionStarts() {
        List<Page> sectionStarts = new LinkedList<>();

        String currentSection = "";
        for (Page page : getOrderedPages(false)) {
            if (page.getSection() == null || page.getSection().length() == 0) {
                if (isRightToLeft()) {
                    sectionStarts.add(0, page);
                } else {
                    sectionStarts.add(page);
                }
                continue;
            }

            if (currentSection.equals(page.getSection())) {
                continue;
            }
            currentSection = page.getSection();

            if (isRightToLeft()) {
                sectionStarts.add(0, page);
            } else {
                sectionStarts.add(page);
            }
        }
        return sectionStarts;
    }

    public boolean isRightToLeft() {
        return reversed;
    }
}
