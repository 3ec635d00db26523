/*
 * Reads and unlinks the external sign-in providers linked to the account's current service.
 * getExternalSystems turns the reply array into a map keyed by each entry's provider field, and
 * unlinkExternalSystem issues a DELETE on that provider's path.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.auth.ProviderInfo;
import com.evsanor.pressreader.android.di.AppContainer;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

public class ExternalSystemApi {
    public static Single<Map<String, ProviderInfo>> getExternalSystems() {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "profile/ExternalSystems")
                .get2()
                .map(externalSystems -> {
                    // Entries sharing a provider overwrite earlier ones. A reply that is not an
                    // array throws, and that or any other error becomes an empty map through
                    // onErrorReturn, so this Single never fails.
                    Map<String, ProviderInfo> providers = new HashMap<>();
                    for (JsonElement externalSystem : externalSystems.getAsJsonArray()) {
                        ProviderInfo info = new Gson().fromJson(externalSystem.toString(), ProviderInfo.class);
                        providers.put(info.provider, info);
                    }
                    return providers;
                })
                .onErrorReturn(e -> new HashMap<>());
    }

    public static Completable unlinkExternalSystem(String provider) {
        return Completable.fromSingle(new ApiRequest(AppContainer.peekInstance().getAccount().getCurrentService(), "profile/ExternalSystems/" + provider)
                .delete());
    }
}
