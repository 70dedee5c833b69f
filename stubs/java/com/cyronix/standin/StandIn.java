// Stand-in for the app's own server: a small in-memory HTTP server for runs and tests (JDK httpserver + Gson).
package com.cyronix.standin;

/*
 * API for the Api classes (CoreApi, ChatApi, GamesApi, AdminApi):
 *
 *   StandIn s = StandIn.start(0);        // 127.0.0.1, ephemeral port; s.url() -> "http://127.0.0.1:PORT"; s.stop()
 *   StandIn.shared()                     // tests: one server per test JVM, started on the first call, with the system
 *                                        // property cyronix.server set to it (Config.SERVER_URL is read only once)
 *   StandIn.main(port [adminLogin adminPassword])   // runs on its own and prints its address
 *
 *   Each Api class has a public constructor XxxApi(StandIn s) that registers its routes. start() builds them
 *   in the order CoreApi, ChatApi, GamesApi, AdminApi; s.api(ChatApi.class) gives
 *   the instance, so AdminApi reads and changes the others' public fields.
 *
 *   s.route("POST", "/api/m/chats/{id}/send", req -> { ... req.reply(200, obj("ok", true)); });
 *     Request: req.method, req.path, req.header("X-M-Token"), req.deviceId() (X-Device-Id), req.token()
 *     (X-M-Token or null), req.param("id") (a {name} segment of the pattern), req.query("q"), req.json()
 *     (body as JsonObject, {} when empty; a bad body answers 400), req.body() (text),
 *     req.bytes() (raw body).
 *     Replies: req.reply(code, object) (JsonElement, String of JSON, or anything Gson writes), req.error(code,
 *     "text") -> {"error":"text"}, req.send(code, contentType, byte[]), or req.exchange for anything else.
 *     A handler may also throw new StandIn.Fail(code, "text"); any other exception answers 500.
 *     A handler that sends nothing answers 200 {}.
 *   Handlers run one at a time, holding the lock `s` (synchronized (s) { ... } to change state from
 *   elsewhere, e.g. a test). Unknown routes answer 404 {"error":"not found"}.
 *
 *   Devices: s.devices (id -> Device, public fields), s.device(id) gets or creates one; every request with
 *   X-Device-Id marks its device seen (lastSeen, ip). A blocked device gets 403 on the event stream.
 *
 *   Event stream: GET /api/events (server-sent events: "event: <type>\ndata: <json>\n\n"). Each open stream is a
 *   Stream with its deviceId and token (X-M-Token at connect time, may be null).
 *     s.push(st -> st.deviceId.equals(id), "push", json)   // to the matching streams; returns how many
 *     s.push(st -> true, "announce", json)                 // to everyone
 *     s.streams() lists the open ones; s.online(deviceId); s.onStreamOpen / s.onStreamClose (listeners).
 *
 *   Accounts: s.userOfToken.apply(token) -> the messenger user id of an X-M-Token, null when none. ChatApi sets it
 *   (it owns sessions); CoreApi uses it for per-user schedule access.
 *
 *   Helpers: StandIn.GSON, StandIn.obj("k", v, "k2", v2) builds a JsonObject, StandIn.tree(value),
 *   s.nextId() (increasing ids), StandIn.now() (ms).
 *   Settings: s.adminLogin / s.adminPassword (args, or properties standin.adminLogin / standin.adminPassword,
 *   default "admin" / "admin").
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class StandIn {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public interface Handler {
        void handle(Request req) throws Exception;
    }

    /** Thrown by a handler to answer {"error": message} with the code. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Device {
        public String id;
        public String installId;
        public String androidId = "";
        public String manufacturer = "";
        public String model = "";
        public String androidVersion = "";
        public String appVersion = "";
        public long appVersionCode;
        /** The admin's label for the device, "" when none. */
        public String name = "";
        public String ip = "";
        public boolean blocked;
        public boolean adminDevice;
        public boolean registered;
        public int installs = 1;
        public int edits;
        public long firstSeen;
        public long lastSeen;
        public String pushToken;
        /** Admin pushes not yet fetched by a ping: {id, title, text}. */
        public final List<JsonObject> pushes = new ArrayList<>();
    }

    /** One open event stream. */
    public final class Stream {
        public final String deviceId;
        /** X-M-Token sent when the stream opened; null when not logged in. */
        public final String token;
        public final long openedAt = now();
        private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        Stream(String deviceId, String token) {
            this.deviceId = deviceId;
            this.token = token;
        }

        public void send(String type, String json) {
            queue.add((type == null ? "" : "event: " + type + "\n") + "data: " + json + "\n\n");
        }

        public void close() {
            closed = true;
            queue.add("");
        }
    }

    private record Route(String method, String[] parts, Handler handler) { }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> apis = new LinkedHashMap<>();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(now());

    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Consumer<Stream>> onStreamOpen = new CopyOnWriteArrayList<>();
    public final List<Consumer<Stream>> onStreamClose = new CopyOnWriteArrayList<>();
    public String adminLogin = System.getProperty("standin.adminLogin", "admin");
    public String adminPassword = System.getProperty("standin.adminPassword", "admin");
    public final long startedAt = now();
    /** Messenger user id of a session token (X-M-Token), null when the token is unknown; ChatApi replaces it. */
    public Function<String, Long> userOfToken = token -> null;

    private StandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
        route("GET", "/api/events", this::events);
    }

    public static StandIn start(int port) throws IOException {
        return start("127.0.0.1", port);
    }

    public static StandIn start(String host, int port) throws IOException {
        StandIn s = new StandIn(host, port);
        s.apis.put(CoreApi.class, new CoreApi(s));
        s.apis.put(ChatApi.class, new ChatApi(s));
        s.apis.put(GamesApi.class, new GamesApi(s));
        s.apis.put(AdminApi.class, new AdminApi(s));
        s.server.start();
        return s;
    }

    private static StandIn shared;

    /** The one stand-in of this test JVM: started on first use, and the app pointed at it (cyronix.server). */
    public static synchronized StandIn shared() {
        if (shared == null) {
            try {
                shared = start(0);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            System.setProperty("cyronix.server", shared.url());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandIn s = start("0.0.0.0", port);
        if (args.length > 2) {
            s.adminLogin = args[1];
            s.adminPassword = args[2];
        }
        System.out.println("Stand-in server on port " + s.server.getAddress().getPort()
                + " (apps: -Dcyronix.server=http://<this machine>:" + s.server.getAddress().getPort() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        for (Stream stream : streams) stream.close();
        server.stop(0);
        pool.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    public <T> T api(Class<T> type) {
        return (T) apis.get(type);
    }

    /** Registers a handler; {name} segments of the pattern match any one segment, read with req.param(name). */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    public synchronized Device device(String id) {
        Device device = devices.get(id);
        if (device == null) {
            device = new Device();
            device.id = id;
            device.installId = id;
            device.firstSeen = now();
            devices.put(id, device);
        }
        return device;
    }

    // ---- event stream hub ----

    /** Sends an event to every open stream the filter accepts; returns how many got it. */
    public int push(Predicate<Stream> who, String type, String json) {
        int count = 0;
        for (Stream stream : streams) {
            if (!stream.closed && who.test(stream)) {
                stream.send(type, json);
                count++;
            }
        }
        return count;
    }

    public List<Stream> streams() {
        return new ArrayList<>(streams);
    }

    public boolean online(String deviceId) {
        for (Stream stream : streams) if (!stream.closed && stream.deviceId.equals(deviceId)) return true;
        return false;
    }

    private void events(Request req) throws IOException {
        String deviceId = req.deviceId();
        if (deviceId == null) throw new Fail(400, "no device id");
        if (device(deviceId).blocked) throw new Fail(403, "blocked");
        req.stream = new Stream(deviceId, req.token());
    }

    private void serveStream(HttpExchange exchange, Stream stream) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        streams.add(stream);
        for (Consumer<Stream> listener : onStreamOpen) listener.accept(stream);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!stream.closed) {
                String item = stream.queue.poll(15, TimeUnit.SECONDS);
                if (stream.closed) break;
                out.write((item == null ? ": keep-alive\n\n" : item).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away
        } finally {
            stream.closed = true;
            streams.remove(stream);
            for (Consumer<Stream> listener : onStreamClose) listener.accept(stream);
            exchange.close();
        }
    }

    // ---- requests ----

    public static final class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> query = new LinkedHashMap<>();
        private byte[] body;
        private boolean sent;
        private Stream stream;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String deviceId() {
            return header("X-Device-Id");
        }

        public String token() {
            String token = header("X-M-Token");
            return token == null || token.isEmpty() ? null : token;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        public byte[] bytes() throws IOException {
            if (body == null) body = exchange.getRequestBody().readAllBytes();
            return body;
        }

        public String body() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        public JsonObject json() throws IOException {
            String text = body().trim();
            if (text.isEmpty()) return new JsonObject();
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException bad) {
                throw new Fail(400, "bad json");
            }
        }

        public void reply(int code, Object value) throws IOException {
            String text = value instanceof String ? (String) value : GSON.toJson(value instanceof JsonElement
                    ? (JsonElement) value : tree(value));
            send(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void error(int code, String message) throws IOException {
            reply(code, obj("error", message));
        }

        public void send(int code, String contentType, byte[] data) throws IOException {
            if (sent) return;
            sent = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }

        /** True once a reply went out (also for replies sent through the exchange by hand: call markSent()). */
        public boolean sent() {
            return sent;
        }

        public void markSent() {
            sent = true;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request req = new Request(exchange);
        try {
            Route route = match(req);
            synchronized (this) {
                String deviceId = req.deviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    Device device = device(deviceId);
                    device.lastSeen = now();
                    device.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
                }
                if (route == null) throw new Fail(404, "not found");
                route.handler.handle(req);
            }
            if (req.stream != null) {
                serveStream(exchange, req.stream);
                return;
            }
            if (!req.sent) req.reply(200, new JsonObject());
        } catch (Fail fail) {
            req.error(fail.code, fail.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            req.error(500, String.valueOf(ex));
        } finally {
            if (req.stream == null) exchange.close();
        }
    }

    private Route match(Request req) {
        String[] parts = req.path.split("/");
        for (Route route : routes) {
            if (!route.method.equals(req.method) || route.parts.length != parts.length) continue;
            Map<String, String> found = new LinkedHashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                String want = route.parts[i];
                if (want.startsWith("{") && want.endsWith("}")) {
                    found.put(want.substring(1, want.length() - 1), URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                } else {
                    ok = want.equals(parts[i]);
                }
            }
            if (ok) {
                req.params.putAll(found);
                return route;
            }
        }
        return null;
    }

    // ---- JSON helpers ----

    /** A JsonObject from alternating keys and values (values go through Gson; null stays null). */
    public static JsonObject obj(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) object.add((String) keyValues[i], tree(keyValues[i + 1]));
        return object;
    }

    public static JsonElement tree(Object value) {
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
