/*
 * Posts the hotzone enabled flag as a JSON body to the account's current service and reports only
 * completion or failure, discarding the reply content.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;

public class HotzoneApi {
    public static Completable setHotzoneStatus(boolean enabled) {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "SponsorshipManager/SetHotzoneStatus")
                .setJsonBody(json)
                .post()
                .ignoreElement();
    }
}
