// Stand-in for the Galvora device service (the app's licence server): a local HTTPS JSON API that
// registers devices but never activates one; every config answers status "pending".
package tv.galvora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceService {
    private static final int MAX_BODY = 64 * 1024, DRAIN = 1024 * 1024, MAX_VIEWS = 10_000, MAX_REPORTS = 500;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";
    // Path -> allowed methods.
    private static final Map<String, List<String>> ROUTES = Map.of(
            "/api/device/register", List.of("POST"),
            "/api/device/pairing", List.of("POST"),
            "/api/device/config", List.of("GET"),
            "/api/releases/latest", List.of("GET"),
            "/api/device/movie-view", List.of("POST", "DELETE"),
            "/api/device/trending", List.of("GET"),
            "/api/device/playback-report", List.of("POST"));

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ExecutorService executor;
    private final File release;
    private final Map<String, String> deviceByInstallation = new HashMap<>();
    private final Map<String, String> deviceBySecret = new HashMap<>();
    private final LinkedList<String[]> views = new LinkedList<>(); // {deviceId, movieKey}, oldest first
    private final LinkedList<JSONObject> reports = new LinkedList<>();

    /** Ends a request with an error status and a JSON body. */
    private static final class Reject extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Reject(int status, String message) { super(message); this.status = status; }
    }

    private DeviceService(int port, File keyStore, char[] password, File release) throws Exception {
        this.release = release;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore.toPath())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "device-service");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static DeviceService start(int port, File keyStore, char[] password, File release) throws Exception {
        DeviceService service = new DeviceService(port, keyStore, password, release);
        service.server.start();
        return service;
    }

    /** The bound port, useful when started on port 0. */
    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** Arguments: port keystore.p12 password release.json. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) throw new IllegalArgumentException("usage: DeviceService port keystore password release");
        DeviceService service = start(Integer.parseInt(args[0]), new File(args[1]), args[2].toCharArray(), new File(args[3]));
        System.out.println("Device service listening on https://127.0.0.1:" + service.port());
        // The server threads are daemons, so the main thread waits here.
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = route(exchange, read(exchange)).toString();
        } catch (Reject reject) {
            status = reject.status;
            answer = "{\"error\":" + JSONObject.quote(reject.getMessage()) + "}";
        } catch (Exception error) {
            status = 500;
            answer = "{\"error\":\"internal error\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange, byte[] raw) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        List<String> methods = ROUTES.get(path);
        if (methods == null) throw new Reject(404, "not found");
        if (!methods.contains(method)) {
            exchange.getResponseHeaders().set("Allow", String.join(", ", methods));
            throw new Reject(405, "method not allowed");
        }
        if (raw == null) throw new Reject(413, "body too large");
        // The release file is served as is, read at each request.
        if (path.equals("/api/releases/latest")) return new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8);
        String device = path.equals("/api/device/register") ? null : device(exchange);
        JSONObject body = body(raw);
        switch (path) {
            case "/api/device/register": return register(body);
            case "/api/device/pairing": return pairing();
            // Never anything but pending: this stand-in activates no device.
            case "/api/device/config": return new JSONObject().put("deviceId", device).put("status", "pending")
                    .put("expiresAt", 0).put("playlistUrl", "").put("playback", new JSONObject().put("userAgent", ""));
            case "/api/device/trending": return new JSONObject().put("movieKeys", trending());
            case "/api/device/movie-view": return method.equals("POST") ? view(device, body) : forget(device);
            default: return report(device, body);
        }
    }

    /**
     * The request body, or null when over MAX_BODY. Up to DRAIN bytes are read either way, so the
     * client gets the answer instead of a reset connection.
     */
    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long total = 0;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int read; total <= DRAIN && (read = in.read(buffer)) != -1;) {
                total += read;
                if (total <= MAX_BODY) bytes.write(buffer, 0, read);
            }
        }
        return total > MAX_BODY ? null : bytes.toByteArray();
    }

    /** The body as a JSON object; an empty body reads as {}. */
    private static JSONObject body(byte[] raw) throws Reject {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException error) {
            throw new Reject(400, "bad JSON");
        }
    }

    /** The device of the bearer secret, or 401. */
    private synchronized String device(HttpExchange exchange) throws Reject {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String device = header != null && header.startsWith("Bearer ") ? deviceBySecret.get(header.substring(7)) : null;
        if (device == null) throw new Reject(401, "unauthorized");
        return device;
    }

    private synchronized JSONObject register(JSONObject body) throws Reject, JSONException {
        String installation = body.optString("installationId"), secret = body.optString("deviceSecret");
        if (installation.isEmpty() || secret.isEmpty() || body.optString("platform").isEmpty()) throw new Reject(400, "missing fields");
        String device = deviceByInstallation.get(installation);
        if (device == null) {
            // A secret already bound to one device is never accepted for a second one.
            if (deviceBySecret.containsKey(secret)) throw new Reject(409, "secret in use");
            do {
                device = String.format("KTV-%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
            } while (deviceByInstallation.containsValue(device));
            deviceByInstallation.put(installation, device);
            deviceBySecret.put(secret, device);
        }
        return new JSONObject().put("deviceId", device);
    }

    private JSONObject pairing() throws JSONException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return new JSONObject().put("pairingCode", code.toString()).put("pairingExpiresAt", System.currentTimeMillis() + 10 * 60_000L);
    }

    private synchronized JSONObject view(String device, JSONObject body) throws Reject, JSONException {
        String key = body.optString("movieKey");
        if (key.isEmpty() || key.length() > 512) throw new Reject(400, "movieKey required");
        views.addLast(new String[]{device, key});
        if (views.size() > MAX_VIEWS) views.removeFirst();
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject forget(String device) throws JSONException {
        views.removeIf(view -> view[0].equals(device));
        return new JSONObject().put("ok", true);
    }

    /** Up to 20 keys, most viewed first; ties go to the most recently viewed. */
    private synchronized JSONArray trending() {
        Map<String, int[]> stats = new LinkedHashMap<>(); // key -> {count, index of last view}
        int index = 0;
        for (String[] view : views) {
            int[] stat = stats.computeIfAbsent(view[1], key -> new int[2]);
            stat[0]++;
            stat[1] = index++;
        }
        List<Map.Entry<String, int[]>> order = new ArrayList<>(stats.entrySet());
        order.sort((a, b) -> a.getValue()[0] != b.getValue()[0] ? b.getValue()[0] - a.getValue()[0] : b.getValue()[1] - a.getValue()[1]);
        JSONArray keys = new JSONArray();
        for (int i = 0; i < Math.min(20, order.size()); i++) keys.put(order.get(i).getKey());
        return keys;
    }

    private synchronized JSONObject report(String device, JSONObject body) throws JSONException {
        JSONObject kept = new JSONObject().put("deviceId", device).put("receivedAt", System.currentTimeMillis());
        for (String name : new String[]{"httpStatus", "errorCode", "engine", "playing", "network", "appVersion"}) {
            kept.put(name, body.opt(name));
        }
        reports.addLast(kept);
        if (reports.size() > MAX_REPORTS) reports.removeFirst();
        return new JSONObject().put("ok", true);
    }
}
