/*
 * Holds a user's profile, two preference flags and account ids. It is built from a stored JSON
 * string, from three separate JSON objects, from explicit values, or by copy. Getters expose the
 * fields, the *Json methods turn selected groups back into JSON, and the is*Different methods
 * compare two instances group by group. Parceling writes and reads all ten fields in one fixed
 * order.
 */
package com.evsanor.pressreader.android.view.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.json.JsonHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserInfo implements Parcelable {

    private String firstName;

    private String lastName;

    private String nickname;

    private String photoUrl;

    private String lastPasswordChangeDate;

    private String email;

    private String enAccountNumber;

    private String userProfileId;

    private boolean enablePromotional;

    private boolean enableNewsDigest;

    private static final DateFormat displayDateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Used only internally; the fields stay null or false until withEmail or readFromParcel fills
     * them.
     */
    private UserInfo() {
    }

    /**
     * Sets only email; every other string stays null, so getFullName gives "null null" and
     * isNameDifferent throws if called on it.
     */
    public static UserInfo withEmail(String email) {
        UserInfo instance = new UserInfo();
        instance.email = email;
        return instance;
    }

    /**
     * Reads the same eight keys that toJsonObject writes; photoUrl and lastPasswordChangeDate are
     * never read here and stay null. A null or empty string leaves every field at its default.
     */
    public UserInfo(String jsonInfo) {
        if (!TextUtils.isEmpty(jsonInfo)) {
            try {
                // Any parse or type error is swallowed by the empty catch. Fields assigned before
                // the failing line keep their values and later ones stay default, e.g. a
                // non-object input leaves everything unset.
                JsonObject json = new JsonParser().parse(jsonInfo).getAsJsonObject();
                email = JsonHelper.getString(json, "email");
                firstName = JsonHelper.getString(json, "firstName");
                lastName = JsonHelper.getString(json, "lastName");
                nickname = JsonHelper.getString(json, "nickname");
                enablePromotional = JsonHelper.getBoolean(json, "enablePromotional");
                enableNewsDigest = JsonHelper.getBoolean(json, "enableNewsDigest");
                enAccountNumber = JsonHelper.getString(json, "enAccountNumber");
                userProfileId = JsonHelper.getString(json, "userProfileId");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each of the three objects is optional, and a null one leaves its group of fields null or
     * false. For example, passing only profileJson fills the six profile fields and leaves both
     * flags false.
     */
    public UserInfo(JsonObject profileJson, JsonObject preferencesJson, JsonObject accountJson) {
        if (profileJson != null) {
            email = JsonHelper.getString(profileJson, "email");
            firstName = JsonHelper.getString(profileJson, "firstName");
            lastName = JsonHelper.getString(profileJson, "lastName");
            nickname = JsonHelper.getString(profileJson, "nickname");
            photoUrl = JsonHelper.getString(profileJson, "photoUrl");
            lastPasswordChangeDate = JsonHelper.getString(profileJson, "lastPasswordChangeDate");
        }

        if (preferencesJson != null) {
            enablePromotional = JsonHelper.getBoolean(preferencesJson, "enablePromotional");
            enableNewsDigest = JsonHelper.getBoolean(preferencesJson, "enableNewsDigest");
        }

        if (accountJson != null) {
            // The account object uses capitalised keys, EnAccountNumber and ProfileId, unlike the
            // lowercase keys read from the stored string.
            enAccountNumber = JsonHelper.getString(accountJson, "EnAccountNumber");
            userProfileId = JsonHelper.getString(accountJson, "ProfileId");
        }
    }

    /**
     * Leaves photoUrl, lastPasswordChangeDate, enAccountNumber and userProfileId null.
     */
    public UserInfo(String email, String firstName, String lastName, String nickName, boolean enablePromotional, boolean enableNewsDigest) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickName;
        this.enablePromotional = enablePromotional;
        this.enableNewsDigest = enableNewsDigest;
    }

    /**
     * Copies all ten fields; sharing the String references suffices since strings are immutable.
     */
    public UserInfo(UserInfo userInfo) {
        this.email = userInfo.email;
        this.firstName = userInfo.firstName;
        this.lastName = userInfo.lastName;
        this.nickname = userInfo.nickname;
        this.photoUrl = userInfo.photoUrl;
        this.lastPasswordChangeDate = userInfo.lastPasswordChangeDate;
        this.enablePromotional = userInfo.enablePromotional;
        this.enableNewsDigest = userInfo.enableNewsDigest;
        this.enAccountNumber = userInfo.enAccountNumber;
        this.userProfileId = userInfo.userProfileId;
    }

    /**
     * Writes eight of the ten fields, in the form the String constructor reads back.
     */
    public JsonObject toJsonObject() {
        return new JsonHelper.JsonObjectBuilder()
                .addString("firstName", firstName)
                .addString("lastName", lastName)
                .addString("nickname", nickname)
                .addString("email", email)
                .addBoolean("enablePromotional", enablePromotional)
                .addBoolean("enableNewsDigest", enableNewsDigest)
                .addString("enAccountNumber", enAccountNumber)
                .addString("userProfileId", userProfileId)
                .build();
    }

    public String getFullName() {
        // Plain concatenation, so a null part prints as "null", e.g. firstName "Ann" with no
        // lastName gives "Ann null".
        return firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public JsonObject getEmailJson() {
        return new JsonHelper.JsonObjectBuilder()
                .addString("email", email)
                .build();
    }

    public String getEnAccountNumber() {
        return enAccountNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLastPasswordChangeDate() {
        return lastPasswordChangeDate;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Carries only the three name fields, the group that isNameDifferent compares.
     */
    public JsonObject getNameJson() {
        return new JsonHelper.JsonObjectBuilder()
                .addString("firstName", firstName)
                .addString("lastName", lastName)
                .addString("nickname", nickname)
                .build();
    }

    /**
     * Carries the two flags that isPreferenceDifferent compares.
     */
    public JsonObject getPreferencesJson() {
        return new JsonHelper.JsonObjectBuilder()
                .addBoolean("enablePromotional", enablePromotional)
                .addBoolean("enableNewsDigest", enableNewsDigest)
                .build();
    }

    public String getUserProfileId() {
        return userProfileId;
    }

    public boolean isEmailDifferent(UserInfo other) {
        // This email must be non-null or the call throws; a null email on other simply counts as
        // different.
        return !this.email.equals(other.email);
    }

    public boolean isNewsDigestEnabled() {
        return enableNewsDigest;
    }

    public boolean isPromotionalEnabled() {
        return enablePromotional;
    }

    public boolean isNameDifferent(UserInfo other) {
        // The names on this instance must be non-null. The check stops at the first differing
        // field, so a null later field only throws if the earlier ones match.
        return !this.firstName.equals(other.firstName) || !this.lastName.equals(other.lastName) || !this.nickname.equals(other.nickname);
    }

    /**
     * Lets Android rebuild instances from a Parcel by delegating to readFromParcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field means changing both
     * methods together or every later value shifts. Booleans travel as ints, and only 1 is read as
     * true.
     */
    public static UserInfo readFromParcel(Parcel parcel) {
        UserInfo instance = new UserInfo();

        instance.email = parcel.readString();
        instance.firstName = parcel.readString();
        instance.lastName = parcel.readString();
        instance.nickname = parcel.readString();
        instance.photoUrl = parcel.readString();
        instance.lastPasswordChangeDate = parcel.readString();
        instance.enablePromotional = parcel.readInt() == 1;
        instance.enableNewsDigest = parcel.readInt() == 1;
        instance.enAccountNumber = parcel.readString();
        instance.userProfileId = parcel.readString();

        return instance;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(nickname);
        dest.writeString(photoUrl);
        dest.writeString(lastPasswordChangeDate);
        dest.writeInt(enablePromotional ? 1 : 0);
        dest.writeInt(enableNewsDigest ? 1 : 0);
        dest.writeString(enAccountNumber);
        dest.writeString(userProfileId);
    }

    /**
     * Compares only the two preference flags; other must be non-null.
     */
    public boolean isPreferenceDifferent(UserInfo other) {
        return other.enableNewsDigest != enableNewsDigest || other.enablePromotional != enablePromotional;
    }
}
