// Stand-in server for TrackDrop's backend, the podcast directory, SoundCloud and the Apple Music API: one HTTPS
// server on 127.0.0.1:443 that every host in stubs/hosts resolves to. It dispatches by the Host header and the path,
// keeps its state in memory and reads its data from stubs/data (system property trackdrop.stubs.data). Its key
// store (made at build time by scripts/stub-certs.sh) is read from trackdrop.stubs.dir (default target/stubs).
package com.lanrovex.trackdrop.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String MEDIA = "https://media.backend.example";
    static final String ACCOUNT_API = "https://service.example/api/v1";
    /** The running server is kept in the system properties, so every class loader (Robolectric's too) sees one. */
    private static final String RUNNING = "trackdrop.stubs.server";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();

    private StubServer() {}

    /** Starts the server once; later calls (from any class loader) find it running. */
    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) instanceof HttpServer) return;
        try {
            char[] password = "trackdrop".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(Path.of(stubsDir(), "server.p12").toFile())) { keys.load(in, password); }
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            Data.load(Path.of(System.getProperty("trackdrop.stubs.data", "stubs/data")));
            Services.reset();
            AppleMusicApi.reset();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stub-server"); t.setDaemon(true); return t; }));
            server.createContext("/", StubServer::serve);
            server.start();
            System.getProperties().put(RUNNING, server);
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server could not start: " + e, e);
        }
    }


    public static synchronized void stop() {
        if (System.getProperties().remove(RUNNING) instanceof HttpServer server) server.stop(0);
    }

    /** Makes the named hosts answer 503 (none: all answer again), for trying the app's fallbacks. */
    public static void fail(String... hosts) {
        failing.clear();
        failing.addAll(List.of(hosts));
    }


    static String stubsDir() { return System.getProperty("trackdrop.stubs.dir", "target/stubs"); }

    private static void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req(exchange);
            // Unlike the real services, a host named in the last call to fail() answers every
            // request with 503 and the error body built below, whatever its path or method, until
            // fail() is called again without it.
            if (failing.contains(req.host)) throw new Fail(503, "Service unavailable");
            resp = switch (req.host) {
                case "service.example" -> Services.account(req);
                case "api.music.apple.com", "amp-api.music.apple.com" -> AppleMusicApi.handle(req);
                case "www.apple.com" -> AppleMusicApi.handleWeb(req);
                default -> Services.handle(req);
            };
        } catch (Fail f) {
            resp = Resp.json(f.status, obj("error", f.getMessage(), "errors", List.of(obj("status", String.valueOf(f.status), "title", f.getMessage()))));
        } catch (Exception | Error e) {
            resp = Resp.json(500, obj("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || resp.status == 204;
        exchange.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) try (OutputStream out = exchange.getResponseBody()) { out.write(resp.body); }
        exchange.close();
    }

    // ---- requests and answers ----

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Resp json(int status, JsonElement json) { return new Resp(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8)); }
        static Resp ok(JsonElement json) { return json(200, json); }
        static Resp text(String type, String text) { return new Resp(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }
    }

    static final class Req {
        final String host, method, path;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange exchange;
        final byte[] body;
        String[] groups;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            method = exchange.getRequestMethod().equals("HEAD") ? "GET" : exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            body = exchange.getRequestBody().readAllBytes();
        }

        /** True when method and path match; the pattern's groups (decoded) are then in {@link #groups}. */
        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            Matcher m = Pattern.compile(pattern).matcher(path);
            if (!m.matches()) return false;
            groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i) == null ? null : decode(m.group(i));
            return true;
        }

        String g(int index) { return groups[index]; }
        String q(String name) { return query.get(name); }
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        String required(String name) {
            String value = query.get(name);
            if (value == null || value.isBlank()) throw new Fail(400, "Missing parameter " + name);
            return value.trim();
        }

        int intQ(String name, int fallback, int max) {
            String value = query.get(name);
            if (value == null || value.isBlank()) return fallback;
            try {
                int parsed = Integer.parseInt(value.trim());
                if (parsed < 0 || (max > 0 && parsed > max) || (max > 0 && parsed == 0)) throw new Fail(400, "Invalid " + name);
                return parsed;
            } catch (NumberFormatException e) {
                throw new Fail(400, "Invalid " + name);
            }
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "Expected a JSON object");
            }
        }

        /** The bearer token, or null when no Authorization header was sent. */
        String bearer() {
            String value = header("Authorization");
            if (value == null) return null;
            if (!value.startsWith("Bearer ")) throw new Fail(401, "Unauthorized");
            return value.substring(7).trim();
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---- tokens: kind.payload.mac, checked by their HMAC, so they stay valid across server restarts ----

    private static final byte[] SECRET = "trackdrop-stand-in-server".getBytes(StandardCharsets.UTF_8);

    static String issue(String kind, String subject) {
        byte[] nonce = new byte[6];
        RANDOM.nextBytes(nonce);
        String head = kind + "." + b64((subject + "|" + b64(nonce)).getBytes(StandardCharsets.UTF_8));
        return head + "." + mac(head);
    }

    /** The subject a token of this kind was issued for, or null for anything this server did not issue. */
    static String subject(String kind, String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !parts[0].equals(kind) || !mac(parts[0] + "." + parts[1]).equals(parts[2])) return null;
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return payload.substring(0, payload.lastIndexOf('|'));
    }

    private static String mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            byte[] full = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return b64(java.util.Arrays.copyOf(full, 18));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    static String randomCode(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    static byte[] randomBytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    // ---- JSON and list helpers ----

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) o.add((String) pairs[i], el(pairs[i + 1]));
        return o;
    }

    static JsonElement el(Object value) {
        if (value instanceof JsonElement e) return e;
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Collection<?> c) { JsonArray a = new JsonArray(); for (Object v : c) a.add(el(v)); return a; }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null && array.isJsonArray()) for (JsonElement e : array.getAsJsonArray()) out.add(e.getAsString());
        return out;
    }

    /** Case-insensitive: every word of the term occurs in one of the texts. A blank term matches everything. */
    static boolean matches(String term, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String word : term.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!all.contains(word)) return false;
        return true;
    }

    static <T> List<T> page(List<T> all, int offset, int limit) {
        if (offset >= all.size()) return List.of();
        return all.subList(offset, Math.min(all.size(), offset + limit));
    }

    static JsonElement readJson(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
