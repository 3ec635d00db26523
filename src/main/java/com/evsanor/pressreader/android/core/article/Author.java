/*
 * Holds who created a piece of content: a channel id, a creator name, an icon URL and a creation
 * date. Gson fills the annotated fields from "IconUrl", "ChannelId", "CreatorName" and "Created",
 * while parseAuthor builds an Author from an article's nested "author" object. Both date methods
 * format created.
 */
package com.evsanor.pressreader.android.core.article;

import android.text.format.DateFormat;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.date.DateParser;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Author {
    @Expose @SerializedName("IconUrl") private String iconUrl;
    @Expose @SerializedName("ChannelId") private String channelId;
    @Expose @SerializedName("CreatorName") private String creatorName;
    @Expose @SerializedName("Created") private Date created;

    public String getChannelId() {
        return channelId;
    }

    public Date getCreated() {
        return created;
    }

    public String getDateText(){
        // Uses the device's medium date format from the application context; created must be set.
        return DateFormat.getMediumDateFormat(AppContainer.peekInstance().getAppContext()).format(created);
    }

    /**
     * Makes a new SimpleDateFormat on each call from the given pattern and locale; created must
     * not be null.
     */
    public String formatDate(String pattern, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(created);
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getIconUrl() {
        return iconUrl;
    }


    /**
     * Returns null when the article has no "author" object. The profile id becomes the channel id,
     * and the icon URL is built from the image id.
     */
    public static Author parseAuthor(JsonObject article) {
        Author author = null;
        JsonObject obj;
        if ((obj = JsonHelper.getJsonObject(article, "author")) != null) {
            String name = JsonHelper.getString(obj, "name", null);
            String profileId = JsonHelper.getString(obj, "profileId", null);
            String imageId = JsonHelper.getString(obj, "imageId", null);
            author = new Author();
            author.channelId = profileId;
            author.creatorName = name;
            author.iconUrl = ImageBlock.buildRegionUrl(imageId);

            // The date comes from the article's own "date" key, not from the author object, and a
            // date that fails to parse leaves created null.
            String dateString = JsonHelper.getString(article, "date", null);
            if(dateString != null){
                try {
                    author.created = DateParser.parse(dateString);
                } catch (Exception e) {

                }
            }
        }
        return author;
    }
}
