package com.cyronix.messenger.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.net.ssl.SSLException;

/**
 * HTTP to the app's server: JSON requests with the default headers, the live event stream
 * (server-sent events from GET /api/events) and file downloads. Calls block; callers run them off the
 * main thread. The stream runs on its own thread and calls its EventSink from there.
 */
public final class ServerClient {

    /** Receives the live stream. Called on the stream's thread. */
    public interface EventSink {
        /** The stream opened (true) or dropped (false). */
        void onConnected(boolean connected);

        /** Why the stream could not open or dropped; it tries again. */
        void onError(String message);

        /** The server refused this device (403); the stream stops. */
        void onForbidden();

        /** A message without an event type. */
        void onDocument(String json);

        void onEvent(String type, String data);
    }

    /** A server answer: HTTP code and body text. */
    public static final class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** The server sends a keep-alive line every 15 s; silence this long means the stream is dead. */
    private static final int STREAM_READ_TIMEOUT_MS = 45_000;
    private static final long RETRY_MIN_MS = 2_000;
    private static final long RETRY_MAX_MS = 30_000;
    /** Size of one ranged request in downloadInPieces. */
    private static final long PIECE = 256 * 1024;
    private static final int PIECE_TRIES = 3;

    private final String baseUrl;
    private final Map<String, String> headers;

    private Thread streamThread;
    private volatile HttpURLConnection streamConnection;

    public ServerClient(String baseUrl, Map<String, String> headers) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.headers = new HashMap<>(headers);
    }

    /** Sends a request; body (JSON) may be null, extraHeaders add to or replace the default ones. */
    public Response request(String method, String path, String body, Map<String, String> extraHeaders)
            throws IOException {
        HttpURLConnection connection = open(method, path, extraHeaders, READ_TIMEOUT_MS);
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            return new Response(code, readText(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the live stream and keeps it open (reconnecting after drops) until stop(). */
    public synchronized void start(EventSink sink) {
        stop();
        Thread thread = new Thread(() -> runStream(sink), "server-events");
        thread.setDaemon(true);
        streamThread = thread;
        thread.start();
    }

    public synchronized void stop() {
        Thread thread = streamThread;
        streamThread = null;
        if (thread != null) thread.interrupt();
        HttpURLConnection connection = streamConnection;
        // disconnect() waits while the reader sits in a read (until the next keep-alive): not on the caller's thread.
        if (connection != null) new Thread(connection::disconnect, "server-events-stop").start();
    }

    private boolean running() {
        return streamThread == Thread.currentThread();
    }

    private void runStream(EventSink sink) {
        long retry = RETRY_MIN_MS;
        while (running()) {
            boolean opened = false;
            HttpURLConnection connection = null;
            try {
                connection = open("GET", "/api/events", null, STREAM_READ_TIMEOUT_MS);
                connection.setRequestProperty("Accept", "text/event-stream");
                synchronized (this) {
                    streamConnection = connection;
                }
                int code = connection.getResponseCode();
                if (code == 403) {
                    sink.onForbidden();
                    return;
                }
                if (code != 200) throw new IOException("server answered " + code);
                opened = true;
                retry = RETRY_MIN_MS;
                sink.onConnected(true);
                readEvents(connection.getInputStream(), sink);
                if (running()) throw new IOException("stream closed");
            } catch (IOException ex) {
                if (!running()) return;
                if (opened) sink.onConnected(false);
                sink.onError(describe(ex));
            } finally {
                synchronized (this) {
                    if (streamConnection == connection) streamConnection = null;
                }
                if (connection != null) connection.disconnect();
            }
            try {
                Thread.sleep(retry);
            } catch (InterruptedException stopped) {
                return;
            }
            retry = Math.min(RETRY_MAX_MS, retry * 2);
        }
    }

    /** Server-sent events: "event:" and "data:" lines, a blank line ends one; ":" lines are comments. */
    private void readEvents(InputStream in, EventSink sink) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String type = null;
        StringBuilder data = null;
        String line;
        while (running() && (line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                if (data != null) {
                    if (type == null) sink.onDocument(data.toString());
                    else sink.onEvent(type, data.toString());
                }
                type = null;
                data = null;
            } else if (line.startsWith("event:")) {
                type = line.substring(6).trim();
            } else if (line.startsWith("data:")) {
                String part = line.substring(5);
                if (part.startsWith(" ")) part = part.substring(1);
                if (data == null) data = new StringBuilder(part);
                else data.append('\n').append(part);
            }
        }
    }

    /** Fetches a file in one request. */
    public void download(String path, File target) throws IOException {
        HttpURLConnection connection = open("GET", path, null, READ_TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("server answered " + code);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches a file of known size in ranged pieces, each tried a few times, then checks the size and
     * (when given) the SHA-256; a file that fails the check is deleted. percent gets 0..100 as pieces
     * arrive.
     */
    public void downloadInPieces(String path, File target, long size, String sha256, IntConsumer percent)
            throws IOException {
        target.delete();
        long have = 0;
        percent.accept(0);
        while (have < size) {
            long end = Math.min(size, have + PIECE) - 1;
            long before = have;
            IOException last = null;
            for (int attempt = 0; attempt < PIECE_TRIES; attempt++) {
                try {
                    have = fetchRange(path, target, target.length(), end); // a broken try left part of the piece
                    last = null;
                    break;
                } catch (IOException ex) {
                    last = ex;
                }
            }
            if (last != null) throw last;
            if (have <= before) throw new IOException("download stopped at " + have + " of " + size);
            percent.accept((int) (have * 100 / size));
        }
        if (target.length() != size) {
            target.delete();
            throw new IOException("download size " + target.length() + " instead of " + size);
        }
        if (sha256 != null && !sha256.isEmpty() && !sha256.equalsIgnoreCase(sha256(target))) {
            target.delete();
            throw new IOException("download damaged (SHA-256 differs)");
        }
    }

    /** Appends bytes from..end to target; returns the file's new length. */
    private long fetchRange(String path, File target, long from, long end) throws IOException {
        Map<String, String> range = new HashMap<>();
        range.put("Range", "bytes=" + from + "-" + end);
        HttpURLConnection connection = open("GET", path, range, READ_TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            boolean whole = code == 200; // the server ignored the range: it sends the whole file
            if (code != 206 && !whole) throw new IOException("server answered " + code);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target, !whole)) {
                copy(in, out);
            }
            return target.length();
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A short human reason for a failed call. */
    public static String describe(IOException ex) {
        if (ex instanceof UnknownHostException) return "server not found";
        if (ex instanceof ConnectException) return "no connection to the server";
        if (ex instanceof SocketTimeoutException) return "the server did not answer in time";
        if (ex instanceof SSLException) return "secure connection failed";
        String message = ex.getMessage();
        return message == null || message.isEmpty() ? ex.getClass().getSimpleName() : message;
    }

    private HttpURLConnection open(String method, String path, Map<String, String> extra, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (extra != null) {
            for (Map.Entry<String, String> header : extra.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
