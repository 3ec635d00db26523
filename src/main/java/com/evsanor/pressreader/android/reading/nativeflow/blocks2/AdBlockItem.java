/*
 * Turns one ad block JSON object into a list item that carries the publication issues it promotes.
 * The constructor validates the block and builds a Publication for the main issue and for each
 * back issue, tagged with the current service's id. Blocks that fail validation throw
 * RuntimeException from the constructor, so the caller never gets a partly filled item.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks2;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.article.Issue;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class AdBlockItem implements ListItem {

    private String token;
    private long itemId;
    /**
     * The main issue is added here first, so back issues start at index 1.
     */
    private List<Publication> issues = new ArrayList<>();
    private Publication issue;

    AdBlockItem(JsonObject obj) {
        // Gson returns null for a missing member, so a block without id fails here with an
        // exception.
        itemId = obj.get("id").getAsLong();
        token = JsonHelper.getString(obj, "token");
        String tagName = "data";
        JsonObject data = JsonHelper.getJsonObject(obj, tagName);

        // Only adBlockType 1 is accepted; a missing type reads as 0 and is rejected too.
        int type = JsonHelper.getIntOrZero(data, "adBlockType");
        if (type != 1) {
            throw new RuntimeException("Not supported adblock block");
        }

        String issueId = JsonHelper.getString(data, "issue");
        if (TextUtils.isEmpty(issueId)) {
            throw new RuntimeException("Invalid adblock data");
        }

        // Null means the issue has no date or no service is selected, and either makes the block
        // invalid.
        issue = buildPublication(Issue.withId(issueId));
        if (issue == null) {
            throw new RuntimeException("Invalid adblock data");
        }

        issues.add(issue);

        // Back issues are optional: a failure while reading them is printed and swallowed, keeping
        // those already added.
        if (data.has("backIssues")) {
            try {
                JsonArray issueIds = data.getAsJsonArray("backIssues");
                if (issueIds != null && !issueIds.isJsonNull()) {
                    Issue backIssue;
                    Publication backIssues;
                    for (int j = 0; j < issueIds.size(); j++) {
                        backIssue = Issue.withId(issueIds.get(j).getAsString());
                        backIssues = buildPublication(backIssue);
                        // A back issue that yields no Publication is skipped instead of failing
                        // the block.
                        if (backIssues != null) {
                            issues.add(backIssues);
                        }
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the issue or its date is null or no current service exists; otherwise
     * copies the newspaper id, service id and issue date.
     */
    private static Publication buildPublication(Issue issue) {
        if (issue != null && issue.getDate() != null) {
            Publication publication;
            Service service = AppContainer.peekInstance().getAccount().getCurrentService();
            if (service == null) {
                return null;
            }
            publication = new Publication();
            publication.setCid(issue.getNewspaperId());
            publication.setId(service.getId());
            publication.issueDate = issue.getDate();
            return publication;
        }
        return null;
    }

    @Override
    public String getToken() {
        return token;
    }

    public List<Publication> getIssues() {
        return issues;
    }

    public Publication getIssue() {
        return issue;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public int getType() {
        // List type 9, which differs from the JSON block type 16 that ItemFactory dispatches on.
        return 9;
    }
}
