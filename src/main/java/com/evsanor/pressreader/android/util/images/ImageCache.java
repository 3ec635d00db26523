/*
 * Runs a minimal HTTP/1.0 server on the loopback address. It answers each request with the file
 * that the subclass's getFile picks for the query. init opens the socket on a free port and starts
 * an accept thread, which hands every connection to its own worker thread. getPath gives the base
 * URL to build requests from, and release closes the socket, which ends the accept loop. These
 * three methods synchronize on the instance, and calling init after release starts a new server on
 * a new port.
 */
package com.evsanor.pressreader.android.util.images;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves local image files to a web view over HTTP on the loopback address. A request for
 * {@link #getPath()}?query is answered with the file {@link #getFile(String)} returns for the
 * query, or 404 when there is none.
 */
public abstract class ImageCache {

    private ServerSocket serverSocket;
    private Thread serverThread;

    /** The file to send for a request's query (the text after '?'), or null. */
    @Nullable
    protected abstract File getFile(String url);

    public synchronized void init() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The loop keeps its own reference because release nulls the field while this thread may
        // still be blocked in accept.
        final ServerSocket socket = serverSocket;
        serverThread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "ImageCache request").start();
                } catch (IOException e) {
                    // closed by release()
                }
            }
        }, "ImageCache");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /** The base URL the files are served under, or "" before init(). */
    public synchronized String getPath() {
        return serverSocket != null ? "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" : "";
    }

    public synchronized void release() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
            serverThread = null;
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            OutputStream out = client.getOutputStream();
            File file = null;
            if (requestLine != null) {
                String[] parts = requestLine.split(" ");
                // Only the request line is read. For "GET /?img42 HTTP/1.1" the target is
                // "/?img42" and getFile receives "img42"; a request without '?' passes "".
                String target = parts.length > 1 ? parts[1] : "";
                int q = target.indexOf('?');
                file = getFile(q >= 0 ? target.substring(q + 1) : "");
            }
            if (file == null || !file.exists()) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                // Any file name that does not end in ".png" is sent as JPEG.
                String type = file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
                        + "\r\nAccess-Control-Allow-Origin: *\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
