/*
 * Builds VideoInfo for Vimeo links, taking the video id as the text after the last slash.
 * createInfo fills the id, service name and a CDN thumbnail address without any I/O. fetchInfo
 * queries the Vimeo v2 JSON API and copies the title, thumbnail, size and canonical URL from the
 * first element of the returned array.
 */
package com.evsanor.pressreader.android.reading.nativeflow.imaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

class VimeoProvider implements VideoProvider {

    private String lastPathSegment(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    @Override
    public VideoInfo createInfo(final String videoUrl) {
        return new VideoInfo() {
            {
                url = videoUrl;
                serviceName = "Vimeo";
                videoId = lastPathSegment(videoUrl);
                // The thumbnail address is derived from the id alone; title, width and height keep
                // their defaults.
                thumbnailUrl = String.format(Locale.US, "https://i.vimeocdn.com/video/%s_640.jpg", lastPathSegment(videoUrl));
            }
        };
    }

    @Override
    public VideoInfo fetchInfo(String videoUrl) {
        VideoInfo info = new VideoInfo();
        String videoId = lastPathSegment(videoUrl);
        info.videoId = videoId;
        info.serviceName = "Vimeo";
        String apiUrl = String.format("https://vimeo.com/api/v2/video/%s.json?format=json", videoId);
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 returns info holding only the id and service name,
                // with url and title still null.
                if (code == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    JsonElement json = new JsonParser().parse(streamReader);
                    StreamUtils.closeQuietly(streamReader);
                    // A body that is not an array leaves the same partial info. An empty array
                    // makes get(0) throw, and that is rethrown below.
                    if (json.isJsonArray()) {
                        final JsonArray videos = json.getAsJsonArray();
                        JsonObject videoInfo = videos.get(0).getAsJsonObject();
                        info.title = videoInfo.get("title").getAsString();
                        info.thumbnailUrl = videoInfo.get("thumbnail_large").getAsString();
                        info.width = videoInfo.get("width").getAsInt();
                        info.height = videoInfo.get("height").getAsInt();
                        info.url = videoInfo.get("url").getAsString();
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A missing JSON field gives a null element whose accessor throws, so it ends up here
            // too. Every I/O or parse failure leaves as an unchecked exception.
            throw new RuntimeException(e);
        }
        return info;
    }

    @Override
    public boolean supports(String url) {
        // Plain substring test, so a URL with vimeo.com anywhere in it, even inside a query
        // parameter, is claimed.
        return url.contains("vimeo.com");
    }
}
