/*
 * Models a collection a user can pick in the feed. It is built in one of three ways: by factory
 * methods for the built-in "all" and "read later" entries and for offline entries, from server
 * JSON, or from a Parcel. `toJson` writes the type, name, public flag and an identifier back out.
 * Selection and sort order are kept only in memory and in the Parcel. `type` marks the kind: 1 is
 * used for the built-in entries, 2 for offline ones, and 1 or 3 cause the name to be capitalized
 * when parsing JSON.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements `Parcelable`, so it can be passed between Android components.
 */
public class Collection implements Parcelable {

    private String id;
    private String name;
    private boolean isPublic;
    private String contentCount;

    private int sortOrder;
    private boolean selected;
    /**
     * Stays 0 unless a factory method or the JSON sets it.
     */
    private int type;

    /**
     * Defaults to -1 for every instance, including collections that have a server id.
     */
    private Long offlineId = Long.valueOf(-1);

    private Collection() {
    }

    /**
     * Builds the built-in "all" entry with type 1. `isAll` recognizes it by its id.
     */
    public static Collection createAll() {
        Collection result = new Collection();
        result.id = "all";
        result.name = "All";
        result.type = 1;

        return result;
    }

    public static Collection createReadLater() {
        Collection result = new Collection();
        result.id = "readlater";
        result.name = "Read later";
        result.type = 1;

        return result;
    }

    public static Collection createWithId(String id) {
        Collection result = new Collection();
        result.id = id;

        return result;
    }
    /**
     * Neither this method nor `createWithId` sets a type, so it stays 0.
     */
    public static Collection createWithIdAndName(String id, String name) {
        Collection result = new Collection();
        result.id = id;
        result.name = name;

        return result;
    }

    /**
     * Offline entries have no server id, so they are identified by `offlineId`, and their type is
     * 2.
     */
    public static Collection createOffline(Long offlineId, String name, boolean isPublic) {
        Collection result = new Collection();
        result.offlineId = offlineId;
        result.name = name;
        result.isPublic = isPublic;
        result.type = 2;

        return result;
    }

    /**
     * A server `id` is used in preference to `offline_id`, and only one of them is read. When
     * neither key is present, `id` is null and `offlineId` keeps its -1 default.
     */
    public Collection(JsonObject object) {
    if (object.has("id")) {
            id = JsonHelper.getString(object, "id");
        } else if (object.has("offline_id")) {
            offlineId = JsonHelper.getLong(object, "offline_id");
        }

        contentCount = JsonHelper.getString(object, "contentCount");
        name = JsonHelper.getString(object, "name");

        isPublic = JsonHelper.getBoolean(object, "isPublic");

        type = JsonHelper.getIntOrZero(object, "type");

        // Forces the read-later collection to type 1, whatever type the JSON gives.
        if (isReadLater()) {
            type = 1;
        }

        // Capitalize the first letter of the name
        if (type == 1 || type == 3) {
            // Upper-cases only the first character. For example, "read later" becomes "Read
            // later". This runs only for types 1 and 3.
            name = (name.substring(0, 1).toUpperCase() + name.substring(1));
        }
    }

    /**
     * Returns the set of ids of the given collections, and an empty set when the input is null.
     * Collections that share an id collapse into one entry.
     */
    public static Set<String> collectIds(Set<Collection> reorderingData) {
        Set<String> result;
        if (reorderingData != null) {
            result = new HashSet<>(reorderingData.size());
            for (Collection data : reorderingData) {
                result.add(data.getId());
            }
        } else {
            result = new HashSet<>(0);
        }
        return result;
    }

    public static Collection fromJson(JsonObject element) {
        return new Collection(element);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * A non-empty `id` wins over `offlineId`. Because `offlineId` defaults to -1, a collection
     * with no id still writes `offline_id` -1. Sort order, selection and content count are not
     * written.
     */
    public JsonElement toJson() {
        JsonHelper.JsonObjectBuilder builder = new JsonHelper.JsonObjectBuilder()
                .addNumber("type", type)
                .addString("name", name)
                .addBoolean("isPublic", isPublic);
        if (!TextUtils.isEmpty(id)) {
            builder.addString("id", id);
        } else if (offlineId != null) {
            builder.addNumber("offline_id", offlineId);
        }
        return builder.build();
    }

    public String getContentCount() {
        return contentCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getOfflineId() {
        return offlineId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getType() {
        return type;
    }

    /**
     * Compares the stored id directly, so the id must not be null.
     */
    public boolean isAll() {
        return id.equals("all");
    }

    public boolean isSystemType() {
        return type == 1;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sortOrder);
        dest.writeString(this.id);
        dest.writeString(this.contentCount);
        dest.writeString(this.name);
        dest.writeByte(isPublic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        // `writeValue` is used because `offlineId` is a boxed `Long` and may be null.
        dest.writeValue(this.offlineId);
    }

    protected Collection(Parcel in) {
        this.sortOrder = in.readInt();
        this.id = in.readString();
        this.contentCount = in.readString();
        this.name = in.readString();
        this.isPublic = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.type = in.readInt();
        this.offlineId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    /**
     * Checks against "readlater" from the constant side, so a null id simply gives false.
     */
    public boolean isReadLater() {
        return "readlater".equals(id);
    }
}
