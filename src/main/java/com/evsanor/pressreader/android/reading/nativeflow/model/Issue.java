/*
 * Describes a set of pages from one issue, built from JSON, from a Bookmark, or from an id and a
 * Service. The page-set helpers compare, overlap and replace pages. setSections must run before
 * matchesCollections because only setSections fills sectionNames. equals and hashCode both depend
 * on issueId and pages.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Issue {
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM yyyy", Locale.US);
    private Set<Integer> pages;
    private String id;
    private Date date;
    private Set<FeedTag> sections;
    private List<IssuePage> articles;
    private Service service;
    private String issueId;
    private Set<String> sectionNames;
    private String ownerAccountNumber;

    public Issue(JsonElement json) {
        JsonObject jo = json.getAsJsonObject();
        id = jo.get("id").getAsString();
        issueId = jo.get("issue").getAsString();
        JsonArray pages = jo.get("pages").getAsJsonArray();
        // An empty pages array leaves pages null, so getPageCount, isEmpty and the page
        // comparisons throw for that issue.
        if (pages.size() > 0) {
            this.pages = new HashSet<Integer>();
            for (int i = 0; i < pages.size(); i++) {
                this.pages.add(pages.get(i).getAsInt());
            }
        }
    }

    public List<IssuePage> getArticles() {
        return articles;
    }

    public Set<FeedTag> getSections() {
        return sections;
    }

    public String getDateText() {
        return DATE_FORMAT.format(date);
    }

    public String getOwnerAccountNumber() {
        return ownerAccountNumber;
    }

    public String getId() {
        return id;
    }

    public Set<Integer> getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Service getService() {
        return service;
    }

    /**
     * True when the two sets share at least one page number.
     */
    public boolean overlapsPages(Set<Integer> pages) {
        return !Collections.disjoint(this.pages, pages);
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    /**
     * Tests set equality between the section ids and the collections' ids by checking size plus
     * containment.
     */
    public boolean matchesCollections(Set<Collection> collections) {
        Set<String> sections = Collection.collectIds(collections);
        return this.sectionNames.size() == sections.size() && this.sectionNames.containsAll(sections);
    }

    /**
     * Same size plus containment amounts to set equality.
     */
    public boolean hasSamePages(Set<Integer> pages) {
        return this.pages.size() == pages.size() && pages.containsAll(this.pages);
    }

    /**
     * Mutates pages in place, which changes hashCode, so an Issue must not be changed while it
     * sits in a hash-based collection. Passing this issue's own set empties it.
     */
    public void replacePages(Set<Integer> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
    }

    public void setSections(Set<FeedTag> sections) {
        this.sections = sections;
        this.sectionNames = new HashSet<String>(this.sections.size());
        for (FeedTag tag : this.sections) {
            this.sectionNames.add(tag.getId());
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Issue(String id, Service service) {
        // issueId, pages and date stay unset.
        this.id = id;
        this.service = service;
    }

    /**
     * issueId stays unset.
     */
    public Issue(Bookmark b, Service s) {
        id = b.getCid();
        ownerAccountNumber = b.getOwnerAccountNumber();
        pages = b.getPageNumbers();
        articles = b.getPages();  
        service = s;
    }

    /**
     * Equal only when the issue ids match and both page sets are non-null with the same members.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Issue)) {
            return false;
        }
        Issue i = (Issue) obj;
        return (i.issueId == null ? this.issueId != null : !i.issueId.equals(this.issueId)) || (this.pages == null || i.pages == null || !this.hasSamePages(i.pages)) ? false : true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal issues hash alike.
        int h = issueId == null ? 0 : issueId.hashCode();
        return 31 * h + (pages == null ? 0 : pages.hashCode());
    }
}
