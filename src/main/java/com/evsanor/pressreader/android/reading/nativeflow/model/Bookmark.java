/*
 * Builds a shared bookmark from its JSON. The object holds the page list, the set of page numbers,
 * the tallest page height, the first page's cid and the owner's profile fields. All values are
 * read once in the constructor, and later access is through getters only.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Bookmark {
    private String bookmarkId;
    private String cid;
    private String firstCid;
    private List<IssuePage> pages;
    private Set<Integer> pageNumbers;
    private int maxPageHeight;
    private String ownerNickname;
    private String ownerPhotoUrl;
    private String ownerAccountNumber;

    public Bookmark(JsonObject json, String cid) {
        // The cid argument is passed as the default for `BookmarkId`, and it is also stored as the
        // bookmark's own cid.
        this.bookmarkId = JsonHelper.getStringLowerOrDefault(json, "BookmarkId", cid);
        this.cid = cid;

        // `Pages` must be present and must be an array. When it is empty, `pages`, `pageNumbers`
        // and `firstCid` stay null and `maxPageHeight` stays 0.
        JsonArray pages = JsonHelper.getElement(json, "Pages").getAsJsonArray();
        if (pages.size() > 0) {
            this.pages = new ArrayList<>(pages.size());
            // `LinkedHashSet` keeps the order in which page numbers first appear and drops
            // repeats. For example, pages numbered 3, 1, 3 give the set {3, 1}, while `pages`
            // still holds all three entries.
            this.pageNumbers = new LinkedHashSet<>(pages.size());
            int totalSize = pages.size();
            for (int index = 0; index < totalSize; index++) {
                IssuePage page = new IssuePage(pages.get(index).getAsJsonObject());
                this.pages.add(page);
                this.pageNumbers.add(page.getPageNumber());
            }

            // Takes the largest height over all pages. For example, heights 800, 1200 and 900 give
            // 1200.
            maxPageHeight = 0;
            for(IssuePage page : this.pages) {
                if (page.getPageHeight() > maxPageHeight) {
                    maxPageHeight = page.getPageHeight();
                }
            }

            // The first page in JSON order supplies `firstCid`. It can differ from the bookmark's
            // own `cid`.
            this.firstCid = this.pages.get(0).getCid();
        }

        // `Owner` and its three fields are read unconditionally, so each one has to be present.
        JsonObject owner = JsonHelper.getElement(json, "Owner").getAsJsonObject();
        this.ownerNickname = JsonHelper.getElement(owner, "Nickname").getAsString();
        this.ownerPhotoUrl = JsonHelper.getElement(owner, "PhotoUrl").getAsString();
        this.ownerAccountNumber = JsonHelper.getElement(owner, "EnAccountNumber").getAsString();
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public String getFirstCid() {
        return firstCid;
    }

    public String getOwnerAccountNumber() {
        return ownerAccountNumber;
    }

    public int getMaxPageHeight() {
        return maxPageHeight;
    }

    public String getOwnerNickname() {
        return ownerNickname;
    }

    public String getOwnerPhotoUrl() {
        return ownerPhotoUrl;
    }

    public Set<Integer> getPageNumbers() {
        return pageNumbers;
    }

    public String getCid() {
        return cid;
    }
    
    public List<IssuePage> getPages() {
        return pages;
    }
}
