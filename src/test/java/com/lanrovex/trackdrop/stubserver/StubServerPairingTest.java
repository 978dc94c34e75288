package com.lanrovex.trackdrop.stubserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;

/** TV pairing against the stand-in over real HTTPS, through the hosts file and trust store in surefire's argLine. */
public class StubServerPairingTest {
    private static final String API = "https://service.example/api/v1";

    /** Left running for the other test classes in this JVM (its threads are daemons); start() is idempotent. */
    @BeforeClass public static void start() { StubServer.start(); }

    @Test
    public void pollAnswersSlowDownThenPendingThenAuthorizedOnceApprovedThenGone() throws Exception {
        JsonObject pairing = call("POST", API + "/auth/tv/start", "{}", null);
        String poll = "{\"device_code\":\"" + pairing.get("device_code").getAsString() + "\"}";
        assertEquals(429, status("POST", API + "/auth/tv/poll", poll));
        Thread.sleep(5_000);
        assertEquals("pending", call("POST", API + "/auth/tv/poll", poll, null).get("status").getAsString());
        assertEquals(200, status("GET", pairing.get("verification_uri_complete").getAsString(), null));
        Thread.sleep(5_000);
        JsonObject authorized = call("POST", API + "/auth/tv/poll", poll, null);
        assertEquals("authorized", authorized.get("status").getAsString());
        assertEquals(410, status("POST", API + "/auth/tv/poll", poll));
        JsonObject me = call("GET", API + "/auth/me", null, authorized.get("access_token").getAsString());
        assertEquals("usr_1001", me.getAsJsonObject("user").get("id").getAsString());
    }

    private static HttpURLConnection open(String method, String url, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return c;
    }

    private static int status(String method, String url, String body) throws Exception {
        return open(method, url, body, null).getResponseCode();
    }

    private static JsonObject call(String method, String url, String body, String token) throws Exception {
        HttpURLConnection c = open(method, url, body, token);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
