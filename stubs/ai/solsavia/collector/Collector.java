// Stand-in for the SolsaVia analytics server behind https://a.sdk-analytics.example/init and
// https://events.example/e: a plain JDK HTTP server on 127.0.0.1 (free port) that takes the SDK's
// gzipped JSON posts, refuses app keys it does not know (403), issues one ssid per device uid,
// answers /init with the config from its own settings and keeps the events uploaded to /e for its
// caller to read.
package ai.solsavia.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class Collector {

    private final Set<String> appKeys;
    private final Map<String, String> ssidByUid = new ConcurrentHashMap<>();
    private final AtomicInteger refused = new AtomicInteger();

    // guarded by lock
    private final Object lock = new Object();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> initRequests = new ArrayList<>();
    private final List<JSONObject> uploads = new ArrayList<>();

    // the config answered to /init; zero leaves the SDK's own value in place
    private volatile int debug;                 // d
    private volatile long autoTrackMask;        // atk
    private volatile int autoTrackMode;         // atkf
    private volatile int sessionIdleSeconds;    // sesc.idle
    private volatile int flushBulkSize;         // evc.mn
    private volatile int flushIntervalSeconds;  // evc.ci

    private HttpServer server;
    private ExecutorService executor;

    public Collector(Collection<String> appKeys) {
        this.appKeys = new HashSet<>(appKeys);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** "http://127.0.0.1:PORT", the value for the SDK's server url setting. */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("collector not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setDebug(int d) {
        debug = d;
    }

    public void setAutoTrackMask(long atk) {
        autoTrackMask = atk;
    }

    public void setAutoTrackMode(int atkf) {
        autoTrackMode = atkf;
    }

    public void setSessionIdleSeconds(int idle) {
        sessionIdleSeconds = idle;
    }

    public void setFlushBulkSize(int mn) {
        flushBulkSize = mn;
    }

    public void setFlushIntervalSeconds(int ci) {
        flushIntervalSeconds = ci;
    }

    /** The events received so far, in arrival order. */
    public List<JSONObject> events() {
        synchronized (lock) {
            return new ArrayList<>(events);
        }
    }

    /** Waits until at least n events have arrived or the time is up; returns those received. */
    public List<JSONObject> awaitEvents(int n, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            long left;
            while (events.size() < n && (left = deadline - System.currentTimeMillis()) > 0) {
                lock.wait(left);
            }
            return new ArrayList<>(events);
        }
    }

    /** Waits for the first event with this eid; null if none arrived in time. */
    public JSONObject awaitEvent(String eid, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (true) {
                for (JSONObject event : events) {
                    if (eid.equals(event.optString("eid"))) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lock.wait(left);
            }
        }
    }

    /** The accepted /init request bodies, un-gzipped and parsed. */
    public List<JSONObject> initRequests() {
        synchronized (lock) {
            return new ArrayList<>(initRequests);
        }
    }

    /** The accepted /e request bodies (device fields plus their "events"). */
    public List<JSONObject> uploads() {
        synchronized (lock) {
            return new ArrayList<>(uploads);
        }
    }

    /** The ssid issued to a device uid, or null if that uid has not been seen. */
    public String ssidOf(String uid) {
        return ssidByUid.get(uid);
    }

    /** How many requests were refused with 403 for an unknown app key. */
    public int refusedCount() {
        return refused.get();
    }

    /** Forgets the received requests and events (issued ssids stay). */
    public void clear() {
        synchronized (lock) {
            events.clear();
            initRequests.clear();
            uploads.clear();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String reply;
        try {
            JSONObject answer = new JSONObject();
            code = answer(exchange, answer);
            reply = answer.toString();
        } catch (Exception e) {
            code = 500;
            reply = "{\"msg\":\"server error\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    /** Handles one request: fills the reply body and returns the HTTP status. */
    private int answer(HttpExchange exchange, JSONObject reply) throws JSONException {
        String path = exchange.getRequestURI().getPath();
        if (!"/init".equals(path) && !"/e".equals(path)) {
            reply.put("msg", "not found: " + path);
            return 404;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply.put("msg", "POST only");
            return 405;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            reply.put("msg", "bad body: " + e.getMessage());
            return 400;
        }
        if (!appKeys.contains(body.optString("appk"))) {
            refused.incrementAndGet();
            reply.put("msg", "unknown app key");
            return 403;
        }
        String uid = body.optString("uid");
        if (uid.isEmpty()) {
            reply.put("msg", "uid missing");
            return 400;
        }
        String ssid = ssidByUid.computeIfAbsent(uid, u -> UUID.randomUUID().toString());
        if ("/init".equals(path)) {
            synchronized (lock) {
                initRequests.add(body);
            }
            putInitConfig(reply, ssid);
            return 200;
        }
        JSONArray batch = body.optJSONArray("events");
        if (batch == null) {
            reply.put("msg", "events missing");
            return 400;
        }
        List<JSONObject> received = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            if (event == null) {
                reply.put("msg", "event " + i + " is not an object");
                return 400;
            }
            received.add(event);
        }
        synchronized (lock) {
            uploads.add(body);
            events.addAll(received);
            lock.notifyAll();
        }
        reply.put("code", 0);
        reply.put("ssid", ssid);
        return 200;
    }

    private void putInitConfig(JSONObject config, String ssid) throws JSONException {
        config.put("d", debug);
        config.put("ssid", ssid);
        config.put("atk", autoTrackMask);
        config.put("atkf", autoTrackMode);
        config.put("sesc", new JSONObject().put("idle", sessionIdleSeconds));
        config.put("evc", new JSONObject().put("mn", flushBulkSize).put("ci", flushIntervalSeconds));
    }

    /** The request body, un-gzipped when it says so (Content-Encoding) or starts with the gzip magic. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        boolean gzipMagic = raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b;
        if (gzipMagic || "gzip".equalsIgnoreCase(encoding)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return readAll(in);
            }
        }
        return raw;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
