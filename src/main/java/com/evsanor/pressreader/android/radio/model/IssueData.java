/*
 * Mutable model of a radio issue. It holds the issue's sections of articles, a position made of
 * sectionIndex and articleIndex, page states keyed by int, and title and URL data. The navigation
 * helpers read that position against the section list to find the current article and whether it
 * is the last one. upsert writes the whole object through RadioIssueStore and chooses update or
 * insert by whether a stored row already exists. Instances come only from create(), since the
 * constructor is private.
 */
package com.evsanor.pressreader.android.radio.model;

import android.database.Cursor;
import android.util.SparseArray;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.radio.store.RadioIssueStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IssueData implements FeedItem {
    public Service service;
    public final List<RadioSection> sections = new ArrayList<>();
    /**
     * Sparse map from an int key to page state; getPageState returns null for an absent key.
     */
    public final SparseArray<RadioPage> pageStates = new SparseArray<>();

    public int totalPages;
    public int pageNumber;
    public String urlPattern;
    public String title;
    private String subtitle;
    public boolean downloaded;

    public String formattedTitle;
    private String language;

    public int articleIndex = 0;
    public int sectionIndex = 0;
    public final List<String> sectionNames = new ArrayList<>();

    private IssueData() {
    }

    public static IssueData create() {
        return new IssueData();
    }

    /**
     * Static twin of isLastPage; it is true only at the last article of the last section. Example:
     * with sections of 3 and 2 articles, only (1, 1) matches. With no sections, the comparison 0
     * == -1 fails before getSection is reached, so the result is false.
     */
    public static boolean isLastPageOf(IssueData data) {
        return data.sectionIndex == data.getLastSectionIndex()
                && data.articleIndex == data.getLastPageIndex(data.sectionIndex);
    }

    public RadioArticle getArticle(int section, int index) {
        try {
            // An out-of-range index, whether for the section or the article, is printed and turned
            // into null instead of being thrown.
            return (RadioArticle) getSection(section).getArticles().get(index);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sums the article counts over all sections; the result is 0 when there are none.
     */
    public int getArticleCount() {
        int count = 0;
        for (RadioSection section : sections) {
            count += section.getArticles().size();
        }
        return count;
    }

    /**
     * Returns -1 for a section with no articles, so no articleIndex can match it; an unknown
     * section index throws.
     */
    public int getLastPageIndex(int section) {
        return getSection(section).getArticles().size() - 1;
    }
    public RadioPage getPageState(Integer key) {
        return pageStates.get(key);
    }
    public String buildUrl(int section, int page) {
        // Section and page fill the first two format arguments in that order, and Locale.US keeps
        // the digits ASCII. Example: a pattern ending "/%d/%d" with 2 and 5 gives "/2/5".
        return String.format(Locale.US, urlPattern, section, page);
    }
    public RadioArticle getCurrentArticle() {
        return getArticle(sectionIndex, articleIndex);
    }
    public RadioSection getSection(int sectionIndex) {
        return sections.get(sectionIndex);
    }
    public int getLastSectionIndex() {
        return sections.size() - 1;
    }

    public Service getService() {
        return service;
    }
    public void formatTitle(String issueTitle, Date date) {
        // Stores issueTitle followed by the date in parentheses, written as two-digit day, English
        // short month and four-digit year.
        formattedTitle = String.format("%1$s (%2$s)", issueTitle, new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date));
    }

    public boolean isLastPage() {
        return sectionIndex == getLastSectionIndex() && articleIndex == getLastPageIndex(sectionIndex);
    }

    public void loadFromService() {
        // Without a service nothing is stored.
        if (service != null) {
            upsert(service.getId());
        }
    }
    public void upsert(long id) {
        // The cursor only decides update versus insert. A null cursor skips both, and the cursor
        // is closed once the choice is made.
        Cursor cursor = RadioIssueStore.getRadioCursor(id, this);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                RadioIssueStore.updateIssue(id, this);
            } else {
                RadioIssueStore.insertIssue(id, this);
            }
            cursor.close();
        }
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setService(Service service) {
        this.service = service;
    }
}
