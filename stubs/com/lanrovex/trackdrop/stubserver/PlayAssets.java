// Stand-in server, Apple Music playback part (amp-api.music.apple.com/v1/play/...): the asset of a
// catalog song (its WAV on the media host) with the FairPlay key server and certificate URLs, the
// FairPlay certificate and the key server. The key server checks the music
// user token (status "2002" without one) and that the session exchange names this certificate,
// and answers with the key (CKC) the library's stand-in session accepts: Base64 SHA-256 of the
// exchange.
package com.lanrovex.trackdrop.stubserver;

import static com.lanrovex.trackdrop.stubserver.StubServer.obj;

import com.google.gson.JsonObject;
import com.lanrovex.trackdrop.stubserver.StubServer.Fail;
import com.lanrovex.trackdrop.stubserver.StubServer.Req;
import com.lanrovex.trackdrop.stubserver.StubServer.Resp;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

final class PlayAssets {
    static final String PLAY = "https://amp-api.music.apple.com/v1/play";
    private static final byte[] CERTIFICATE = "TrackDrop stand-in FairPlay certificate".getBytes(StandardCharsets.UTF_8);

    private PlayAssets() {}

    static Resp handle(Req r) {
        if (r.is("GET", "/v1/play/fairplay/certificate")) return new Resp(200, "application/octet-stream", CERTIFICATE);
        if (StubServer.subject("dev", r.bearer()) == null) throw new Fail(401, "Unauthorized");
        if (r.is("GET", "/v1/play/assets/?")) {
            if (StubServer.subject("mut", r.header("Music-User-Token")) == null) throw new Fail(401, "Music user token required");
            String id = r.q("id");
            if (id == null || !Data.songs.containsKey(id)) {
                return Resp.ok(obj("failureType", "404", "failureMessage", "No asset for " + id));
            }
            return Resp.ok(obj("assets", List.of(obj("url", Data.audio("songs-" + id),
                    "keyServerUrl", PLAY + "/fairplay/license", "keyCertUrl", PLAY + "/fairplay/certificate"))));
        }
        if (r.is("POST", "/v1/play/fairplay/license")) {
            if (StubServer.subject("mut", r.header("Music-User-Token")) == null) return key("2002", "", 0);
            JsonObject request = r.json();
            String spc = StubServer.str(request, "spc");
            byte[] exchange = spc == null ? new byte[0] : Base64.getDecoder().decode(spc);
            String[] lines = new String(exchange, StandardCharsets.UTF_8).split("\n");
            if (lines.length != 4 || !lines[0].equals(StubServer.str(request, "adamId"))
                    || !lines[3].equals(HexFormat.of().formatHex(sha256(CERTIFICATE)))) {
                return key("-42", "", 0);
            }
            return key("0", Base64.getEncoder().encodeToString(sha256(exchange)), 24 * 3600);
        }
        throw new Fail(404, "Not found");
    }

    private static Resp key(String status, String key, long durationSeconds) {
        return Resp.ok(obj("statusCode", status, "keyValue", key, "durationSeconds", durationSeconds));
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
