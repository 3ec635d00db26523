/*
 * Home-feed entry read from a JSON object, where JsonHelper.firstString takes each field from one
 * of two key spellings with null as the fallback. The section is not read from JSON and stays null
 * until setSection assigns it.
 */
package com.evsanor.pressreader.android.core.article;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.model.HomeFeedSection;

public class HomeFeedItem {

    private HomeFeedSection section;
    private String id;
    private String title;
    private String issueDate;

    public HomeFeedItem(JsonObject jObject) {
        id = JsonHelper.firstString(jObject, null, "Id", "id");
        title = JsonHelper.firstString(jObject, null, "Title", "title");
        issueDate = JsonHelper.firstString(jObject, null, "IssueDate", "issue.date");
    }

    public HomeFeedSection getSection() {
        return section;
    }

    public String getId() {
        return id;
    }

    public void setSection(HomeFeedSection section) {
        this.section = section;
    }
}
