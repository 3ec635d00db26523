package com.evsanor.pressreader.android.upload.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Uploads files as one multipart/form-data POST. The connection opens with the first part; finish
 * closes the body and returns the connection for the caller to read the reply from.
 */
public class MultipartUploader {

    public interface ProgressListener {
        /**
         * written is the number of bytes sent since the last call, total the size of the part.
         */
        void onProgress(int written, int total);
    }

    private static final String LINE_END = "\r\n";
    private static final int BUFFER_SIZE = 8192;

    private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private OutputStream output;

    public MultipartUploader(URL url, boolean chunked) throws IOException {
        this(url, chunked, Collections.emptyMap());
    }

    /**
     * With chunked set the body is streamed in chunks as it is written, so progress follows what
     * was sent; otherwise it is buffered until finish.
     */
    public MultipartUploader(URL url, boolean chunked, Map<String, String> headers) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (chunked) {
            connection.setChunkedStreamingMode(BUFFER_SIZE);
        }
    }

    private OutputStream getOutput() throws IOException {
        if (output == null) {
            output = connection.getOutputStream();
        }
        return output;
    }

    private void writeText(String text) throws IOException {
        getOutput().write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void addFile(String fieldName, String fileName, InputStream input, ProgressListener listener) throws IOException {
        writeText("--" + boundary + LINE_END);
        writeText("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END);
        writeText("Content-Type: application/octet-stream" + LINE_END + LINE_END);

        int total = input.available();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                getOutput().write(buffer, 0, read);
                if (listener != null) {
                    listener.onProgress(read, total);
                }
            }
        } finally {
            input.close();
        }
        writeText(LINE_END);
    }

    /**
     * Sends a file under the field "file"; text files go as text/plain.
     */
    public void addFile(String fileName, File file, boolean textContent) throws IOException {
        writeText("--" + boundary + LINE_END);
        writeText("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END);
        writeText("Content-Type: " + (textContent ? "text/plain; charset=UTF-8" : "application/octet-stream") + LINE_END + LINE_END);
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                getOutput().write(buffer, 0, read);
            }
        }
        writeText(LINE_END);
    }

    /**
     * Ends the body and sends it; the reply is read from the returned connection.
     */
    public HttpURLConnection finish() throws IOException {
        writeText("--" + boundary + "--" + LINE_END);
        getOutput().close();
        return connection;
    }

    public void disconnect() {
        connection.disconnect();
    }
}
