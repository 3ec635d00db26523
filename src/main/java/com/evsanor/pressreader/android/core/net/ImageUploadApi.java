/*
 * Uploads an image to the image server in three steps chained in uploadImage. First it requests a
 * file record for the content type and gets an id. Then it sends the stream as a multipart upload
 * tagged with that id and gets a fileId back. Finally it registers the fileId with a PUT and
 * returns the id from that reply. Each step uses the base URL from
 * ServiceContentClient.getImageBaseUrl with the same path. The chain is subscribed on the io
 * scheduler, and a failing step fails the Single without running the later steps.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageUploadApi {

    /**
     * The form body has an empty key; for example, id "abc" is sent as "=abc". The reply's id
     * field becomes the result.
     */
    private static Single<String> createFileRecord(Service service, String path, String id) {
        return new ApiRequest(service,
                path)
                .setBaseUrl(ServiceContentClient.getImageBaseUrl())
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .setRawBody("=" + id)
                .put()
                .map((JsonElement el) -> el.getAsJsonObject().get("id").getAsString());

    }

    private static Single<String> createFileRecordWithType(Service service, String path, String fileType) {
        return new ApiRequest(service,
                path)
                .setBaseUrl(ServiceContentClient.getImageBaseUrl())
                .addQueryParam("contentType", fileType)
                .get2()
                .map((JsonElement el) -> el.getAsJsonObject().get("id").getAsString());

    }

    /**
     * Runs blocking I/O on the caller's thread; uploadAndGetFileId calls it on the io scheduler.
     * The access token comes from AuthService, and a failure there propagates as
     * TokenRetrievalException. The stream is read here but not closed.
     */
    private static JsonObject uploadFile(Service service, String path, InputStream stream, String id, MultipartUploader.ProgressListener progressListener) throws AuthService.TokenRetrievalException, IOException {
        MultipartUploader uploader = null;
        try {
            URL baseUrl = new URL(ServiceContentClient.getImageBaseUrl() + path);

            HashMap<String, String> reqParameters = new HashMap<>(2);
            reqParameters.put("X-File-Identifier", id);
            reqParameters.put("ND-Access-Token", AuthService.getToken(service));
            uploader = new MultipartUploader(baseUrl, true, reqParameters);
            // The file name is the path, then the current time in milliseconds, then .jpg. For
            // example, "channel-bg-images" becomes channel-bg-images followed by the millis and
            // .jpg, whatever the real image type is.
            uploader.addFile("fileToUpload", path + System.currentTimeMillis() + ".jpg", stream, progressListener);
            HttpURLConnection connection = uploader.finish();
            // Any status other than 200 is treated as failure, including other 2xx codes. The
            // error body, if present, is logged, and an IOException with no message is thrown.
            if (connection.getResponseCode() != 200) {
                InputStream errorStream = connection.getErrorStream();
                StringBuilder error = new StringBuilder();
                if (errorStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        error.append(line);
                    }
                }
                Logger.error("ImageServerUploadService", error.toString());
                throw new IOException();
            }
            String responseText = StreamUtils.readStream(connection.getInputStream()).toString();
            return new JsonParser().parse(responseText).getAsJsonObject();


        } finally {
            // Disconnects on success and failure alike. uploader is still null if the URL or token
            // step throws, so in that case nothing is disconnected.
            if (uploader != null)
                uploader.disconnect();
        }
    }

    public static Single<String> uploadImage(Service service, String channelImages, String imageFileType, InputStream stream, MultipartUploader.ProgressListener progressListener) {
        return createFileRecordWithType(service, channelImages, imageFileType)
                .flatMap((String id) -> uploadAndGetFileId(service, channelImages, stream, id, progressListener))
                .flatMap(id -> createFileRecord(service, channelImages, id)).subscribeOn(Schedulers.io());
    }

    private static Single<String> uploadAndGetFileId(Service service, String channelImages, InputStream stream, String id, MultipartUploader.ProgressListener progressListener) {
        // If fileId is missing, get returns null and getAsString throws, which fails the Single.
        return Single.fromCallable(() -> uploadFile(service, channelImages, stream, id, progressListener).get("fileId").getAsString()).subscribeOn(Schedulers.io());
    }
}
