/*
 * Describes one section of the home feed and the item types shown in it. A section is built from
 * server JSON, from a tag (type 6) or from a bare string (type -1). Only the JSON path runs
 * `initTitles`, which picks a title and subtitle from string resources by type, or by name for
 * types it does not list. The other two paths use the tag's name or the string as the title.
 * Item-type lists are stored per item type through `setItems` and `getItems`. Equality and hashing
 * use only the type, name and locale, and the Parcel form carries every field, including the item
 * map inside a Bundle.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.core.article.Tag;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HomeFeedSection implements Parcelable {
    /**
     * Maps an item type to the list of `ListItem` types recorded for it by `setItems`.
     */
    private HashMap<Integer, List<Integer>> sectionItems = new HashMap<>();

    private final int type;
    private final String id;
    private final Integer tagId;
    private final String name;
    private String locale;
    private String title;
    private String subtitle;

    /**
     * `type` must be present in the JSON. `tagId` is always null on this path, and `initTitles`
     * runs last because it reads `type`, `name` and `locale`.
     */
    public HomeFeedSection(JsonObject sectionToBind) {
        type = sectionToBind.get("type").getAsInt();
        id = JsonHelper.getString(sectionToBind, "id");
        tagId = null;
        locale = JsonHelper.getString(sectionToBind, "locale");
        name = JsonHelper.getString(sectionToBind, "name");

        initTitles();
    }

    /**
     * A locale that contains a dash after its first character is split into language and country,
     * and the result is the country's display name. For example, "en-CA" gives the display name of
     * Canada. Any other value gives the display name of the whole locale. A null locale or a
     * thrown exception returns null.
     */
    private String localeDisplayName(String locale) {
        try {
            if (locale != null) {
                if (locale.indexOf('-') > 0) {
                    String l = locale;
                    String[] ar = l.split("-");
                    return new Locale(ar[0], ar[1]).getDisplayCountry();
                } else {
                    return new Locale(locale).getDisplayName();
                }
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Replaces any list already stored for `itemType`. It records only each item's type, not the
     * items themselves.
     */
    public void setItems(Integer itemType, List<ListItem> items) {
        List<Integer> sectionIds = new ArrayList<>();
        for( ListItem item : items) {
            sectionIds.add(item.getType());
        }

        sectionItems.put(itemType, sectionIds);
    }

    /**
     * An unknown item type returns a new empty list, and that list is not stored in the map.
     */
    public List<Integer> getItems(Integer itemType) {
        List<Integer> result = sectionItems.get(itemType);
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public Integer getTagId() {
        return tagId;
    }

    /**
     * A tag section gets the id "tag-" plus the tag id, so tag 42 gives "tag-42". Its title is the
     * tag name, and its locale and subtitle stay null because `initTitles` is not called.
     */
    public HomeFeedSection(Tag tag) {
        type = 6;
        id = "tag-" + String.valueOf(tag.getId());
        tagId = tag.getId();
        name = tag.getName();
        title = tag.getName();
    }

    /**
     * Uses the given string as the id, the name and the title, with type -1.
     */
    public HomeFeedSection(String section) {
        type = -1;
        id = section;
        tagId = null;
        name = section;
        title = section;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof HomeFeedSection)) return false;

        HomeFeedSection that = (HomeFeedSection) o;
        if (type != that.type) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;

        return true;
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    // Known section types get fixed titles; any other type is titled by its name
    protected void initTitles() {
        // This needs `AppContainer` to have been initialized before any section is parsed from
        // JSON.
        Context appContext = AppContainer.peekInstance().getAppContext();

        // The position of a case label does not change matching, so type 10 still reaches its own
        // case even though it is written after `default`. Any unlisted type, such as 2, 6 or 11,
        // falls to the switch on `name`.
        switch (type) {
            case 0:
                title = appContext.getString(StringIds.home_feed_base_title);
                subtitle = appContext.getString(StringIds.home_feed_base_subtitle);
                break;
            case 1:
                title = appContext.getString(StringIds.home_feed_newspapers_title);
                break;
            case 3:
                title = appContext.getString(StringIds.home_feed_locale_title);
                subtitle = localeDisplayName(locale);
                break;
            case 5:
                title = appContext.getString(StringIds.home_feed_location_title);
                break;
            default:
                switch (name) {
                    case "Other":
                    case "ReadersChoice":
                        title = appContext.getString(StringIds.home_feed_other_title);
                        break;
                    case "Recommended":
                        title = appContext.getString(StringIds.home_feed_recommended_title);
                        subtitle = appContext.getString(StringIds.home_feed_recommended_subtitle);
                        break;
                    default:
                        title = name;
                }
                break;
            case 10:
                title = appContext.getString(StringIds.home_feed_up_next_title);
                break;
        }
    }

    /**
     * Types 11, 5 and 9 never show a title. Every other type shows one only when its title is
     * non-empty.
     */
    public boolean shouldShowTitle() {
        return type != 11
                && type != 5
                && type != 9
                && !TextUtils.isEmpty(title);
    }

    @Override
    public String toString() {
        return title + "{" +
                "type=" + type +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", locale='" + locale + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.id);
        // A marker byte records whether `tagId` is present, so that a null can be restored instead
        // of being read as an int.
        if (this.tagId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tagId);
        }
        dest.writeString(this.name);
        dest.writeString(this.locale);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);

        // The item map travels as a Serializable inside a Bundle, which relies on `HashMap` and
        // its lists being serializable.
        Bundle mapBundle = new Bundle();
        mapBundle.putSerializable("map", sectionItems);
        dest.writeBundle(mapBundle);
    }

    protected HomeFeedSection(Parcel in) {
        this.type = in.readInt();
        this.id = in.readString();
        if (in.readByte() == 0) {
            this.tagId = null;
        } else {
            this.tagId = in.readInt();
        }
        this.name = in.readString();
        this.locale = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();

        Bundle mapBundle = in.readBundle();
        // Restores the map with an unchecked cast from the Bundle that `writeToParcel` wrote.
        sectionItems = (HashMap<Integer, List<Integer>>) mapBundle.getSerializable("map");
    }

    public static final Parcelable.Creator<HomeFeedSection> CREATOR = new Parcelable.Creator<HomeFeedSection>() {
        @Override
        public HomeFeedSection createFromParcel(Parcel source) {
            return new HomeFeedSection(source);
        }

        @Override
        public HomeFeedSection[] newArray(int size) {
            return new HomeFeedSection[size];
        }
    };

}
