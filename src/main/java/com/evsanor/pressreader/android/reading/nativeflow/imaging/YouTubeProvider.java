/*
 * Builds VideoInfo for YouTube links, using an API key read from app resources when the provider
 * is constructed. The id comes from a regex over the URL and must be exactly 11 characters;
 * otherwise it is the empty string. createInfo derives a thumbnail address offline. fetchInfo
 * calls the Data API v3 videos endpoint, sending the app's package and signing-certificate
 * headers, then copies the title and the maxres or standard thumbnail. supports accepts every URL,
 * so this provider acts as the resolver's fallback.
 */
package com.evsanor.pressreader.android.reading.nativeflow.imaging;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.json.JsonHelper;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class YouTubeProvider implements VideoProvider {

    private final String apiKey;

    /**
     * The key is read once; the Context must be able to resolve StringIds.youtube_api_key.
     */
    public YouTubeProvider(Context context) {
        apiKey = context.getString(StringIds.youtube_api_key);
    }

    private String extractVideoId(String url) {
        // Null, blank or non-http input skips matching and yields the empty string.
        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {
            String regExp = "^.*(?:youtu.be\\/|v\\/|\\/u\\/\\w\\/|embed\\/|watch\\?|shared\\?)\\??(?:v)?(?:ci)?=?([^#\\&\\?]*)[^$]*";
            Pattern compiledPattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(url);
            if (matcher.matches()) {
                String videoId = matcher.group(1);
                if (videoId != null) {
                    // A capture of any other length, such as 12 characters, is rejected and falls
                    // through to the empty string.
                    if (videoId.length() == 11)
                        return videoId;
                }
            }
        }
        return "";
    }

    @Override
    public VideoInfo createInfo(final String videoUrl) {
        return new VideoInfo() {
            {
                url = videoUrl;
                serviceName = "YouTube";
                videoId = extractVideoId(videoUrl);
                // extractVideoId runs a second time here and returns the same id as the line
                // above.
                thumbnailUrl = String.format(Locale.US, "http://img.youtube.com/vi/%s/0.jpg", extractVideoId(videoUrl));
            }
        };
    }

    @Override
    public VideoInfo fetchInfo(String videoUrl) {
        VideoInfo info = new VideoInfo();
        String videoId = extractVideoId(videoUrl);
        info.videoId = videoId;
        info.serviceName = "YouTube";
        // The id is sent even when extraction returned the empty string, and neither value is
        // URL-encoded.
        String apiUrl = String.format("https://www.googleapis.com/youtube/v3/videos?part=snippet&id=%s&key=%s", videoId, apiKey);
        JsonElement json;

        try {
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Package name and SHA-1 signing certificate let a key restricted to Android apps
            // accept the request; both come from the AppContainer settings.
            connection.setRequestProperty("X-Android-Package", AppContainer.peekInstance().getSettings().getPackageName());
            connection.setRequestProperty("X-Android-Cert", AppContainer.peekInstance().getSettings().getSignatureSha1());
            try {
                int code = connection.getResponseCode();
                // Any other status leaves json null, so the method returns null instead of
                // throwing.
                if (code == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    try {
                        json = new JsonParser().parse(streamReader);
                    } finally {
                        StreamUtils.closeQuietly(streamReader);
                    }
                } else {
                    json = null;
                }
            } finally {
                // Disconnecting here is safe for the code below, because the parsed tree is
                // already in memory.
                connection.disconnect();
            }

            if (json != null) {
                JsonObject snippetFindings = json.getAsJsonObject();
                com.google.gson.JsonArray itemsArray = JsonHelper.getJsonArray(snippetFindings, "items");
                // A missing or empty items array also ends in a null return; only the first item
                // is used.
                if (itemsArray != null && itemsArray.size() > 0) {
                    snippetFindings = itemsArray.get(0).getAsJsonObject().getAsJsonObject("snippet");
                    // The title is read without a null check, so a missing title throws and is
                    // rethrown below.
                    info.title = snippetFindings.get("title").getAsString();
                    info.url = videoUrl;
                    JsonObject thumbnailsObject = snippetFindings.getAsJsonObject("thumbnails");

                    // maxres is preferred, then standard. When neither exists, thumbnailUrl stays
                    // null and width and height stay 0.
                    JsonObject thumbSection = null;
                    if (thumbnailsObject.has("maxres"))
                        thumbSection = thumbnailsObject.getAsJsonObject("maxres");
                    else if (thumbnailsObject.has("standard"))
                        thumbSection = thumbnailsObject.getAsJsonObject("standard");

                    if (thumbSection != null) {
                        info.thumbnailUrl = JsonHelper.getString(thumbSection, "url");
                        info.width = JsonHelper.getIntOrZero(thumbSection, "width");
                        info.height = JsonHelper.getIntOrZero(thumbSection, "height");
                    }
                    return info;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including an unexpected JSON shape, is printed and then rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        // Reached on a status other than 200, or when items is missing or empty.
        return null;
    }

    @Override
    public boolean supports(String url) {
        // Accepts every URL, so it must be the last provider in the resolver's list.
        return true;
    }
}
