/*
 * Wraps three read-only server endpoints that return analytics tracker configurations. Each one
 * issues a GET through ApiRequest.get2 and maps the JSON reply through TrackerConfigParser. The
 * first returns a single config for an app key, and the other two return lists for the whole app
 * and for one issue.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.tracker.TrackerConfig;

import io.reactivex.Single;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnalyticProfileApi {
    public static Single<TrackerConfig> getAnalyticProfile(Service service, String appKey) {
        // The app key is URL-encoded so that it stays a single path segment, even if it contains
        // slashes or spaces.
        return new ApiRequest(service, "v1/analyticprofiles/" + URLEncoder.encode(appKey) + "/app")
                .get2()
                .map(TrackerConfig.TrackerConfigParser::parse);
    }

    public static Single<List<TrackerConfig>> getAnalyticProfileConfiguration(Service service) {
        return new ApiRequest(service, "v1/analyticprofiles/configuration/app")
                .get2()
                .map(jsonArray -> {
                    List<TrackerConfig> list = new ArrayList<>();
                    // A reply that is not a JSON array gives an empty list rather than an error,
                    // so callers cannot tell it apart from "no profiles".
                    if (jsonArray.isJsonArray()) {
                        for (JsonElement jsonElement : jsonArray.getAsJsonArray()) {
                            list.add(TrackerConfig.TrackerConfigParser.parse(jsonElement));
                        }
                    }
                    return list;
                });
    }

    public static Single<List<TrackerConfig>> getIssueAnalyticProfiles(Service service, String cid, Date date) {
        // The issue date becomes eight digits, year then month then day, with no separators.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);

        return new ApiRequest(service, "v1/analyticprofiles/issues/"
                + URLEncoder.encode(cid) + "/" + format.format(date))
                .get2()
                .map(jsonArray -> {
                    List<TrackerConfig> list = new ArrayList<>();

                    // This is the same non-array rule as the configuration endpoint: anything
                    // other than an array yields an empty list.
                    if (jsonArray.isJsonArray()) {
                        for (JsonElement jsonElement : jsonArray.getAsJsonArray()) {
                            list.add(TrackerConfig.TrackerConfigParser.parse(jsonElement));
                        }
                    }

                    return list;
                });
    }
}
