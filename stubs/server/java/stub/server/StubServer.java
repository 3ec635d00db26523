// A stand-in for the app's backend, written from the app's own request and parser code: DQ XML, JSON REST and the files it hands out, on 127.0.0.1.
package stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local replacement server. Addresses (see coord/SERVER.md):
 * POST any path ending in DeliveryQueue.ashx: the DQ XML requests ({@link Dq});
 * /online/...: the JSON REST API, the token exchange and uploads ({@link Rest});
 * /books/...: the book hosts; everything else it hands out itself in get-base-urls and
 * activation answers ({@link Web}). State lives in memory for as long as the server runs.
 * <p>
 * HTTP/1.1 is read here over a plain server socket rather than with com.sun.net.httpserver,
 * which refuses request targets the app sends as they are (the licence URL carries "|").
 */
public final class StubServer {
    private static final int IDLE_MILLIS = 60_000;

    private final ServerSocket socket;
    private final ExecutorService executor;
    private final Store store;
    private final Dq dq;
    private final Rest rest;
    private final Web web;
    private volatile boolean running = true;

    private StubServer(ServerSocket socket, Store store) {
        this.socket = socket;
        this.store = store;
        this.dq = new Dq(store);
        this.rest = new Rest(store);
        this.web = new Web(store);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        executor.execute(this::acceptLoop);
    }

    /** Starts a server on 127.0.0.1 and the given port (0: a free port). */
    public static StubServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        return new StubServer(socket, new Store(Catalog.load()));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    /** Runs the server on 8080 (or args[0]) until the process is ended. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stub server listening on http://127.0.0.1:" + server.port()
                + "/ (DQ: /services/DeliveryQueue.ashx, REST: /online/)");
        // The server's threads are daemons (tests run it in-process), so main keeps the process up.
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                executor.execute(() -> serve(client));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** Answers the requests of one connection until it closes or asks to. */
    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(IDLE_MILLIS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                Call call = Call.read(in, out, s.getLocalPort());
                if (call == null) {
                    return;
                }
                dispatch(call);
                if (!call.sent) {
                    call.text(500, "No answer");
                }
                out.flush();
                if (call.closeAfter) {
                    return;
                }
            }
        } catch (SocketTimeoutException | SocketException e) {
            // idle or closed by the client
        } catch (IOException e) {
            // a broken request: the connection is dropped
        }
    }

    private void dispatch(Call call) throws IOException {
        try {
            String path = call.path;
            if (path.endsWith("DeliveryQueue.ashx") || path.endsWith("DeliveryQueue.ashx/")) {
                dq.handle(call);
            } else if (path.startsWith("/online/")) {
                rest.handle(call, path.substring("/online/".length()));
            } else if (path.startsWith("/books/")) {
                rest.handleBooks(call, path.substring("/books/".length()));
            } else {
                web.handle(call);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (!call.sent) {
                com.google.gson.JsonObject error = new com.google.gson.JsonObject();
                error.addProperty("Message", "Server error: " + e);
                call.json(500, error.toString());
            }
        }
    }

    /** One request: its method, path, query, headers and body, and the way to answer it. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        private final Map<String, String> headers;
        private final byte[] body;
        private final OutputStream out;
        private final int localPort;
        private final Map<String, String> responseHeaders = new LinkedHashMap<>();
        boolean sent;
        boolean closeAfter;

        private Call(String method, String target, Map<String, String> headers, byte[] body, OutputStream out, int localPort) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.out = out;
            this.localPort = localPort;
            String t = target;
            if (t.startsWith("http://") || t.startsWith("https://")) {
                int slash = t.indexOf('/', t.indexOf("//") + 2);
                t = slash < 0 ? "/" : t.substring(slash);
            }
            int q = t.indexOf('?');
            this.path = decode(q < 0 ? t : t.substring(0, q));
            this.query = parseQuery(q < 0 ? null : t.substring(q + 1));
        }

        /** Reads one request; null at the end of the stream. */
        static Call read(InputStream in, OutputStream out, int localPort) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                throw new IOException("Bad request line: " + line);
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                body = readChunked(in);
            } else if (headers.containsKey("Content-Length")) {
                body = readFully(in, Integer.parseInt(headers.get("Content-Length").trim()));
            } else {
                body = new byte[0];
            }
            // The target may hold raw UTF-8: it was read as ISO-8859-1, so turn it back into text.
            String target = new String(parts[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Call call = new Call(parts[0].toUpperCase(Locale.US), target, headers, body, out, localPort);
            String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
            String connection = headers.get("Connection");
            call.closeAfter = "close".equalsIgnoreCase(connection)
                    || ("HTTP/1.0".equals(version) && !"keep-alive".equalsIgnoreCase(connection));
            return call;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    break;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        private static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] data = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(data, read, length - read);
                if (n < 0) {
                    throw new IOException("Body ended early");
                }
                read += n;
            }
            return data;
        }

        private static byte[] readChunked(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("Chunked body ended early");
                }
                int semicolon = sizeLine.indexOf(';');
                int size = Integer.parseInt((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
                if (size == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are not used
                    }
                    return out.toByteArray();
                }
                out.write(readFully(in, size));
                readLine(in);
            }
        }

        /** scheme://host:port as the client addressed this server. */
        String base() {
            String host = headers.get("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + localPort;
            }
            return "http://" + host;
        }

        String header(String name) {
            return headers.get(name);
        }

        void setResponseHeader(String name, String value) {
            responseHeaders.put(name, value);
        }

        String param(String name) {
            String v = query.get(name);
            if (v == null) {
                for (Map.Entry<String, String> e : query.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            return v;
        }

        byte[] body() {
            return body;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A form-encoded body as a map (repeated names keep the last value). */
        Map<String, String> form() {
            return parseQuery(bodyText());
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            sent = true;
            boolean noBody = data == null || status == 204 || status == 304;
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            if (contentType != null && !noBody) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
            }
            for (Map.Entry<String, String> h : responseHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(noBody ? 0 : data.length).append("\r\n");
            if (closeAfter) {
                head.append("Connection: close\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!noBody && !"HEAD".equals(method)) {
                out.write(data);
            }
        }

        void json(int status, String json) throws IOException {
            send(status, "application/json; charset=utf-8", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
        }

        void xml(String xml) throws IOException {
            send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        private static String reason(int status) {
            switch (status) {
                case 100: return "Continue";
                case 200: return "OK";
                case 201: return "Created";
                case 204: return "No Content";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 402: return "Payment Required";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 409: return "Conflict";
                case 410: return "Gone";
                default: return status >= 500 ? "Server Error" : "Status";
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                result.put(name, value);
            }
        }
        return result;
    }
}
