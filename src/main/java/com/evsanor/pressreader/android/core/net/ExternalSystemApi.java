package com.evsanor.pressreader.android.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.auth.ProviderInfo;
import com.evsanor.pressreader.android.di.AppContainer;

import g.b.b;
import g.b.x;

import java.util.HashMap;
import java.util.Map;

public class ExternalSystemApi {
    public static x<Map<String, ProviderInfo>> getExternalSystems() {
        return new ApiRequest(AppContainer.peekInstance().getAccount().getService(), "profile/ExternalSystems")
                .get2()
                .C(externalSystems -> {
                    Map<String, ProviderInfo> providers = new HashMap<>();
                    // The response must be a JSON array. Entries are keyed by provider, so a later
                    // entry with the same provider replaces an earlier one.
                    for (JsonElement externalSystem : externalSystems.getAsJsonArray()) {
                        ProviderInfo info = new Gson().fromJson(externalSystem.toString(), ProviderInfo.class);
                        providers.put(info.provider, info);
                    }
                    return providers;
                })
                .F(e -> new HashMap<>());
    }

    public static b unlinkExternalSystem(String provider) {
        // provider is appended to the path as given, without encoding.
        return b.w(new ApiRequest(AppContainer.peekInstance().getAccount().getService(), "profile/ExternalSystems/" + provider)
                .delete());
    }
}
