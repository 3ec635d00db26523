/*
 * Fetches the ManageSubscription case of a behaviour profile from the account's default service
 * and picks out its action named manage.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.functions.Function;
import io.reactivex.Single;

public class ManageSubscription {

    /**
     * Scans the actions array in order and returns the first object whose name is manage. When
     * none matches, the mapper returns null. RxJava 2 rejects a null, so the Single then errors
     * with a NullPointerException instead of emitting.
     */
    public static Single<JsonObject> getManageAction(String profileId) {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getDefaultService(), "subscriptions/behaviourprofiles/" + profileId + "/cases/ManageSubscription")
                .get()
                .map(new Function<JsonElement, JsonObject>() {
                    @Override
                    public JsonObject apply(JsonElement jsonElement) {
                        JsonArray arr = jsonElement.getAsJsonObject().getAsJsonArray("actions");
                        for (JsonElement action : arr) {
                            JsonObject actionObject = action.getAsJsonObject();
                            if ("manage".equals(actionObject.get("name").getAsString())) {
                                return actionObject;
                            }
                        }
                        return null;
                    }
                });
    }
}
