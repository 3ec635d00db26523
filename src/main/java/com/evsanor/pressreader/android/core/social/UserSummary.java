/*
 * Parses a user's public summary from JSON that comes in one of two key casings, chosen by whether
 * the object has a capitalized Nickname key. Both branches read the same fields; profileId falls
 * back from ProfileId to ProfileName, and isCurrentUser falls back to comparing the account number
 * with the current service's user id.
 */
package com.evsanor.pressreader.android.core.social;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;

public class UserSummary {
    public boolean isProfilePrivate;
    public String nickname;
    public String profileId;
    public String photoUrl;
    public String location;
    public boolean followedByCurrentUser;
    public boolean isCurrentUser;

    /**
     * jsonElem must be a JSON object, since each branch calls getAsJsonObject on it.
     */
    public UserSummary(JsonElement jsonElem) {
        this();
        if (jsonElem.getAsJsonObject().has("Nickname")) {
            this.isProfilePrivate = JsonHelper.getBoolean(jsonElem, "IsProfilePrivate");
            this.nickname = JsonHelper.getString(jsonElem, "Nickname");
            // If neither ProfileId nor ProfileName is present, profileId stays null.
            if(jsonElem.getAsJsonObject().has("ProfileId")) {
                this.profileId = JsonHelper.getString(jsonElem, "ProfileId");
            }
            else if(jsonElem.getAsJsonObject().has("ProfileName")) {
                this.profileId = JsonHelper.getString(jsonElem, "ProfileName");
            }
            this.photoUrl = JsonHelper.getString(jsonElem, "PhotoUrl");
            this.location = JsonHelper.getString(jsonElem, "Location");
            this.followedByCurrentUser = JsonHelper.getBoolean(jsonElem, "FollowedByCurrentUser");
            if(jsonElem.getAsJsonObject().has("IsCurrentUser")) {
                this.isCurrentUser = JsonHelper.getBoolean(jsonElem, "IsCurrentUser");
            }
            else if(jsonElem.getAsJsonObject().has("AccountNumber") && AppContainer.peekInstance().getAccount().getCurrentService() != null) {
                this.isCurrentUser = JsonHelper.getLong(jsonElem, "AccountNumber") == AppContainer.peekInstance().getAccount().getCurrentService().getUserId();
            }
        } else {
            // Same rules as the capitalized branch above, with camelCase keys.
            this.isProfilePrivate = JsonHelper.getBoolean(jsonElem, "isProfilePrivate");
            this.nickname = JsonHelper.getString(jsonElem, "nickname");
            if(jsonElem.getAsJsonObject().has("profileId")) {
                this.profileId = JsonHelper.getString(jsonElem, "profileId");
            }
            else if(jsonElem.getAsJsonObject().has("profileName")) {
                this.profileId = JsonHelper.getString(jsonElem, "profileName");
            }
            this.photoUrl = JsonHelper.getString(jsonElem, "photoUrl");
            this.location = JsonHelper.getString(jsonElem, "location");
            this.followedByCurrentUser = JsonHelper.getBoolean(jsonElem, "followedByCurrentUser");
            if(jsonElem.getAsJsonObject().has("isCurrentUser")) {
                this.isCurrentUser = JsonHelper.getBoolean(jsonElem, "isCurrentUser");
            }
            else if(jsonElem.getAsJsonObject().has("accountNumber") && AppContainer.peekInstance().getAccount().getCurrentService() != null) {
                this.isCurrentUser = JsonHelper.getLong(jsonElem, "accountNumber") == AppContainer.peekInstance().getAccount().getCurrentService().getUserId();
            }
        }
    }

    private UserSummary() {
    }

    /**
     * Minimal summary from a profile id and photo alone: the id doubles as the nickname and every
     * flag stays false.
     */
    public UserSummary (String profileId, String photoUrl) {
        this.profileId = profileId;
        this.nickname = profileId;
        this.photoUrl = photoUrl;
    }
}
