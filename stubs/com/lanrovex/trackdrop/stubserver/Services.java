// Stand-in server for TrackDrop's backend, the podcast directory, SoundCloud and the Apple Music API: TrackDrop's own
// services (account and TV pairing, developer token, SoundCloud, favourites and playlists, messages, social feed,
// agent, releases), the podcast directory with the iTunes search and RSS feeds, and the media host (artwork, audio).
package com.lanrovex.trackdrop.stubserver;

import static com.lanrovex.trackdrop.stubserver.StubServer.obj;
import static com.lanrovex.trackdrop.stubserver.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lanrovex.trackdrop.stubserver.Data.Item;
import com.lanrovex.trackdrop.stubserver.Data.Song;
import com.lanrovex.trackdrop.stubserver.StubServer.Fail;
import com.lanrovex.trackdrop.stubserver.StubServer.Req;
import com.lanrovex.trackdrop.stubserver.StubServer.Resp;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class Services {
    private static final int PAIRING_SECONDS = 600, POLL_INTERVAL = 5;
    private static final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private static final Map<String, UserState> users = new ConcurrentHashMap<>();

    private static final class Pairing {
        final String userCode; final long expires; long lastPoll; String approvedUser; boolean used;
        Pairing(String userCode, long now) { this.userCode = userCode; expires = now + PAIRING_SECONDS * 1000L; lastPoll = now; }
    }

    private static final class UserState {
        final Map<String, JsonObject> favorites = new LinkedHashMap<>(), playlists = new LinkedHashMap<>();
        final Map<String, JsonObject> conversations = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    }

    private Services() {}

    /** A fresh start forgets pairings and every user's favourites, playlists and messages. */
    static void reset() {
        pairings.clear();
        users.clear();
    }

    static Resp handle(Req r) {
        return switch (r.host) {
            case "api.backend.example" -> backend(r);
            case "trackdrop-stats.example" -> r.path.startsWith("/api/v1/soundcloud/") ? soundCloud(r) : library(r);
            case "podcast-stats.example", "itunes.apple.com", "feeds.example" -> podcasts(r);
            case "stats-api.example" -> messages(r);
            case "social-stats.example" -> socialFeed(r);
            case "agent-stats.example" -> agent(r);
            case "releases.example" -> releases(r);
            case "media.backend.example" -> media(r);
            default -> throw new Fail(404, "Unknown host " + r.host);
        };
    }

    // ---- service.example: TrackDrop account and TV pairing ----

    static Resp account(Req r) {
        long now = System.currentTimeMillis();
        if (r.is("POST", "/api/v1/auth/tv/start")) {
            String deviceCode = StubServer.b64(StubServer.randomBytes(32));
            String userCode = StubServer.randomCode("BCDFGHJKLMNPQRSTVWXZ23456789", 8);
            pairings.put(deviceCode, new Pairing(userCode, now));
            String uri = StubServer.ACCOUNT_API + "/auth/tv";
            return Resp.ok(obj("device_code", deviceCode, "user_code", userCode, "verification_uri", uri,
                    "verification_uri_complete", uri + "?code=" + userCode, "expires_in", PAIRING_SECONDS, "interval", POLL_INTERVAL));
        }
        if (r.is("GET", "/api/v1/auth/tv")) {
            String code = r.q("code") == null ? "" : r.q("code").trim().toUpperCase(Locale.ROOT);
            String userId = r.q("user") == null ? Data.all("users").keySet().iterator().next() : Data.item("users", r.q("user")).id();
            for (Pairing p : pairings.values()) {
                synchronized (p) {
                    if (!p.userCode.equals(code) || p.used || now > p.expires) continue;
                    p.approvedUser = userId;
                }
                return Resp.text("text/html", "<!doctype html><title>TrackDrop</title><h1>TV connected</h1><p>" + Data.item("users", userId).name()
                        + " is now signed in on your TV.</p>");
            }
            return new Resp(code.isEmpty() ? 200 : 404, "text/html; charset=utf-8", ("<!doctype html><title>TrackDrop</title><h1>"
                    + (code.isEmpty() ? "Enter the code shown on your TV" : "This code is unknown or has expired")
                    + "</h1><form><input name=\"code\" autofocus><button>Connect</button></form>").getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("POST", "/api/v1/auth/tv/poll")) {
            String deviceCode = str(r.json(), "device_code");
            Pairing p = deviceCode == null ? null : pairings.get(deviceCode);
            if (p == null) throw new Fail(deviceCode == null ? 400 : 404, "Unknown device code");
            synchronized (p) {
                if (p.used || now > p.expires) throw new Fail(410, "expired_token");
                boolean tooFast = now - p.lastPoll < POLL_INTERVAL * 1000L - 500;
                p.lastPoll = now;
                if (tooFast) throw new Fail(429, "slow_down");
                if (p.approvedUser == null) return Resp.ok(obj("status", "pending"));
                p.used = true;
                return Resp.ok(obj("status", "authorized", "access_token", StubServer.issue("td", p.approvedUser), "token_type", "Bearer", "user", profile(p.approvedUser)));
            }
        }
        if (r.is("GET", "/api/v1/auth/me")) return Resp.ok(obj("user", profile(user(r, true))));
        throw new Fail(404, "Not found");
    }

    private static JsonObject profile(String userId) {
        JsonObject u = Data.item("users", userId).raw();
        return obj("id", userId, "apple_user_id", str(u, "apple_user_id"), "display_name", str(u, "display_name"), "handle", str(u, "handle"),
                "avatar_url", Data.artwork("users-" + userId, 256));
    }

    /** The user the bearer token was issued for; 401 for a missing (when required) or unknown token. */
    private static String user(Req r, boolean required) {
        String token = r.bearer();
        if (token == null && !required) return null;
        String userId = StubServer.subject("td", token);
        if (userId == null || !Data.all("users").containsKey(userId)) throw new Fail(401, "Unauthorized");
        return userId;
    }

    private static UserState state(String userId) {
        return users.computeIfAbsent(userId, id -> {
            UserState s = new UserState();
            for (JsonElement e : Data.social.getAsJsonArray("conversations")) {
                JsonObject c = e.getAsJsonObject();
                String cid = str(c, "id");
                List<JsonObject> messages = new ArrayList<>();
                for (JsonElement m : c.getAsJsonArray("messages")) {
                    boolean mine = m.getAsJsonArray().get(0).getAsString().equals("me");
                    messages.add(message(cid + "-" + (messages.size() + 1), m.getAsJsonArray().get(1).getAsString(),
                            mine ? str(Data.item("users", id).raw(), "handle") : str(c, "handle"), mine ? Data.item("users", id).name() : str(c, "name")));
                }
                s.conversations.put(cid, c);
                s.messages.put(cid, messages);
            }
            return s;
        });
    }

    // ---- api.backend.example: developer token (and SoundCloud, as on trackdrop-stats.example) ----

    private static Resp backend(Req r) {
        if (r.is("GET", "/api/v1/apple-music/developer-token")) return Resp.ok(obj("developerToken", StubServer.issue("dev", "trackdrop-tv"), "expiresIn", 86400));
        return soundCloud(r);
    }

    /** SoundCloud mixes: top (data order), search by title/artist, and a track's stream URL. */
    private static Resp soundCloud(Req r) {
        if (r.is("GET", "/api/v1/soundcloud/(top|search)")) {
            String term = r.g(1).equals("top") ? "" : r.required("q");
            List<JsonElement> tracks = new ArrayList<>();
            for (Item t : Data.all("soundcloud").values()) {
                if (!StubServer.matches(term, t.name(), t.subtitle())) continue;
                String artwork = Data.artwork("soundcloud-" + t.id(), 500);
                tracks.add(obj("id", t.id(), "title", t.name(), "artist", t.subtitle(), "artworkUrl", artwork, "artwork_url", artwork,
                        "durationMs", t.raw().get("durationMs"), "playable", true));
            }
            return Resp.ok(obj("tracks", StubServer.page(tracks, 0, r.intQ("limit", 20, 50))));
        }
        if (r.is("GET", "/api/v1/soundcloud/tracks/([^/]+)/stream")) return Resp.ok(obj("url", Data.audio("soundcloud-" + Data.item("soundcloud", r.g(1)).id())));
        throw new Fail(404, "Not found");
    }

    // ---- trackdrop-stats.example: favourites and native playlists, per user ----

    private static Resp library(Req r) {
        String userId = user(r, true);
        JsonObject u = Data.item("users", userId).raw();
        if ((r.q("user_id") != null && !r.q("user_id").equals(userId)) || (r.q("apple_user_id") != null && !r.q("apple_user_id").equals(str(u, "apple_user_id")))) {
            throw new Fail(403, "Identity does not match the session");
        }
        UserState s = state(userId);
        synchronized (s) {
            if (r.is("GET", "/api/v1/favorites/songs")) return Resp.ok(obj("items", new ArrayList<>(s.favorites.values())));
            if (r.is("POST", "/api/v1/favorites/songs")) {
                JsonObject body = r.json(), song = librarySong(body, -1);
                JsonElement duration = body.get("durationMs");
                if (duration != null && !duration.isJsonNull()) song.addProperty("duration_ms", duration.getAsLong());
                if (str(body, "isrc") != null) song.addProperty("isrc", str(body, "isrc"));
                song.addProperty("created_at", Instant.now().toString());
                s.favorites.put(str(song, "apple_music_id"), song);
                return Resp.ok(obj("item", song));
            }
            if (r.is("DELETE", "/api/v1/favorites/songs/([^/]+)")) {
                if (s.favorites.remove(r.g(1)) == null) throw new Fail(404, "Not a favourite: " + r.g(1));
                return Resp.ok(obj("deleted", r.g(1)));
            }
            if (r.is("GET", "/api/v1/native-playlists")) return Resp.ok(obj("items", new ArrayList<>(s.playlists.values())));
            if (r.is("POST", "/api/v1/native-playlists")) {
                JsonObject body = r.json();
                String id = str(body, "playlistID");
                if (id == null || id.isBlank()) throw new Fail(400, "Missing playlistID");
                List<JsonObject> songs = new ArrayList<>();
                if (body.has("songs")) for (JsonElement e : body.getAsJsonArray("songs")) songs.add(librarySong(e.getAsJsonObject(), songs.size()));
                songs.sort(java.util.Comparator.comparingInt(o -> o.get("position").getAsInt()));
                JsonObject old = s.playlists.get(id);
                String now = Instant.now().toString();
                JsonObject playlist = obj("id", id, "name", str(body, "playlistName") == null ? "TrackDrop Playlist" : str(body, "playlistName"),
                        "artwork_url", str(body, "artworkUrl"), "source_artwork_url", str(body, "sourceArtworkUrl"),
                        "created_at", old == null ? now : str(old, "created_at"), "updated_at", now, "songs", songs);
                s.playlists.put(id, playlist);
                return Resp.ok(obj("item", playlist));
            }
            if (r.is("DELETE", "/api/v1/native-playlists/([^/]+)")) {
                if (s.playlists.remove(r.g(1)) == null) throw new Fail(404, "Unknown playlist " + r.g(1));
                return Resp.ok(obj("deleted", r.g(1)));
            }
        }
        throw new Fail(404, "Not found");
    }

    private static JsonObject librarySong(JsonObject in, int index) {
        String id = str(in, "appleMusicId"), title = str(in, "title"), artist = str(in, "artist");
        if (id == null || title == null || artist == null) throw new Fail(400, "A song needs appleMusicId, title and artist");
        return obj("apple_music_id", id, "title", title, "artist", artist, "album", str(in, "album"), "artwork_url", str(in, "artworkUrl"),
                "source_artwork_url", str(in, "sourceArtworkUrl"), "position", index < 0 ? null : in.has("position") ? in.get("position").getAsInt() : index);
    }

    // ---- podcast-stats.example, itunes.apple.com and feeds.example ----

    private static Resp podcasts(Req r) {
        if (r.host.equals("feeds.example") && r.is("GET", "/([^/]+)\\.xml")) return feed(Data.item("shows", r.g(1)));
        if (r.host.equals("itunes.apple.com") && r.is("GET", "/search")) {
            String term = r.q("term") == null ? "" : r.q("term");
            List<JsonElement> results = new ArrayList<>();
            // Like the directory it stands in for, any word of the term ("top podcasts") may match.
            for (Item show : Data.all("shows").values()) {
                // Shows are returned only when media is podcast. The public iTunes Search API,
                // given no media parameter, searches every media type rather than returning
                // nothing.
                if (!"podcast".equals(r.q("media")) || !anyWord(term, show.name(), show.subtitle(), show.genres().get(0), "podcast")) continue;
                // country echoes the query parameter as given, or USA when it is absent. The
                // public iTunes Search API instead reports the store as a three-letter code such
                // as USA, even when asked with us.
                results.add(obj("wrapperType", "track", "kind", "podcast", "collectionId", Long.parseLong(show.id()), "trackId", Long.parseLong(show.id()),
                        "collectionName", show.name(), "trackName", show.name(), "artistName", show.subtitle(), "feedUrl", feedUrl(show),
                        "artworkUrl100", Data.artwork("shows-" + show.id(), 100), "artworkUrl600", Data.artwork("shows-" + show.id(), 600),
                        "primaryGenreName", show.genres().get(0), "country", r.q("country") == null ? "USA" : r.q("country")));
            }
            results = StubServer.page(results, 0, r.intQ("limit", 50, 200));
            return new Resp(200, "text/javascript; charset=utf-8", obj("resultCount", results.size(), "results", results).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!r.host.equals("podcast-stats.example")) throw new Fail(404, "Not found");
        if (r.is("GET", "/api/v1/podcasts/(top|search)")) {
            String term = r.g(1).equals("top") ? "" : r.required("q");
            List<JsonElement> shows = new ArrayList<>();
            // A directory's search: any word of the term ("indie music") may match a show.
            for (Item show : Data.all("shows").values()) if (anyWord(term, show.name(), show.subtitle(), show.genres().get(0))) shows.add(show(show));
            return Resp.ok(obj("shows", StubServer.page(shows, 0, r.intQ("limit", 20, 50))));
        }
        if (r.is("GET", "/api/v1/podcasts/shows/([^/]+)")) {
            Item show = Data.item("shows", r.g(1));
            List<JsonElement> episodes = new ArrayList<>();
            for (String id : show.tracks()) {
                Item ep = Data.item("episodes", id);
                episodes.add(obj("id", id, "title", ep.name(), "show_title", show.name(), "audio_url", Data.audio("episodes-" + id),
                        "artwork_url", Data.artwork("shows-" + show.id(), 600), "published_at", published(show, id).toString()));
            }
            return Resp.ok(obj("show", show(show), "episodes", episodes));
        }
        throw new Fail(404, "Not found");
    }

    private static boolean anyWord(String term, String... texts) {
        for (String word : term.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            String stem = word.endsWith("s") && word.length() > 3 ? word.substring(0, word.length() - 1) : word;
            if (stem.length() >= 3 && StubServer.matches(stem, texts)) return true;
        }
        return term.isBlank();
    }

    private static String feedUrl(Item show) { return "https://feeds.example/" + show.id() + ".xml"; }

    private static Instant published(Item show, String episodeId) {
        return Instant.parse("2026-12-01T08:00:00Z").minusSeconds(86400L * 7 * (show.tracks().size() - 1 - show.tracks().indexOf(episodeId)));
    }

    private static JsonObject show(Item show) {
        return obj("id", show.id(), "title", show.name(), "publisher", show.subtitle(), "feed_url", feedUrl(show),
                "artwork_url", Data.artwork("shows-" + show.id(), 600), "genre", show.genres().get(0), "episode_count", show.tracks().size());
    }

    private static Resp feed(Item show) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
                .append("<title>").append(esc(show.name())).append("</title>\n<itunes:author>").append(esc(show.subtitle())).append("</itunes:author>\n")
                .append("<itunes:image href=\"").append(Data.artwork("shows-" + show.id(), 600)).append("\"/>\n");
        for (String id : show.tracks()) {
            String audio = Data.audio("episodes-" + id);
            xml.append("<item>\n<title>").append(esc(Data.item("episodes", id).name())).append("</title>\n<guid isPermaLink=\"false\">").append(id).append("</guid>\n")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(published(show, id).atOffset(ZoneOffset.UTC))).append("</pubDate>\n<enclosure url=\"").append(audio).append("\" length=\"").append(Media.bytes(Media.STREAM_RATE, Media.durationMs(Data.item("episodes", id))))
                    .append("\" type=\"audio/wav\"/>\n<itunes:image href=\"").append(Data.artwork("shows-" + show.id(), 600)).append("\"/>\n</item>\n");
        }
        return Resp.text("application/rss+xml", xml.append("</channel>\n</rss>\n").toString());
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- stats-api.example: private messages, per user ----

    private static Resp messages(Req r) {
        String userId = user(r, true);
        UserState s = state(userId);
        synchronized (s) {
            if (r.is("GET", "/api/v1/pm/conversations")) {
                List<JsonElement> items = new ArrayList<>();
                for (JsonObject c : s.conversations.values()) {
                    List<JsonObject> messages = s.messages.get(str(c, "id"));
                    JsonObject last = messages.get(messages.size() - 1);
                    items.add(obj("id", str(c, "id"), "counterpart", str(c, "name"), "other_display_name", str(c, "name"),
                            "other_user", obj("handle", str(c, "handle"), "display_name", str(c, "name")), "last_message_body", str(last, "text"),
                            "updated_at", str(last, "created_at"), "message_count", messages.size()));
                }
                items.sort((a, b) -> str(b.getAsJsonObject(), "updated_at").compareTo(str(a.getAsJsonObject(), "updated_at")));
                return Resp.ok(obj("items", items));
            }
            if (r.is("GET", "/api/v1/pm/conversations/([^/]+)/messages")) return Resp.ok(obj("items", conversation(s, r.g(1))));
            if (r.is("POST", "/api/v1/pm/conversations/([^/]+)/messages")) {
                String text = str(r.json(), "text");
                if (text == null || text.isBlank()) throw new Fail(400, "Missing text");
                List<JsonObject> messages = conversation(s, r.g(1));
                JsonObject message = message(r.g(1) + "-" + (messages.size() + 1), text.trim(), str(Data.item("users", userId).raw(), "handle"), Data.item("users", userId).name());
                message.addProperty("created_at", Instant.now().toString());
                messages.add(message);
                return Resp.ok(obj("item", message));
            }
        }
        throw new Fail(404, "Not found");
    }

    private static List<JsonObject> conversation(UserState s, String id) {
        List<JsonObject> messages = s.messages.get(id);
        if (messages == null) throw new Fail(404, "Unknown conversation " + id);
        return messages;
    }

    private static JsonObject message(String id, String text, String handle, String name) {
        int n = Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
        return obj("id", id, "text", text, "body", text, "sender", obj("handle", handle, "display_name", name), "sender_display_name", name,
                "created_at", Instant.parse("2026-12-15T18:00:00Z").plusSeconds(600L * n).toString());
    }

    // ---- social-stats.example: public listening feed with cursor paging ----

    private static Resp socialFeed(Req r) {
        if (!r.is("GET", "/api/v1/social-feed")) throw new Fail(404, "Not found");
        user(r, false);
        int offset = 0;
        String cursor = r.q("cursor");
        if (cursor != null && !cursor.isEmpty()) {
            try {
                offset = Integer.parseInt(new String(java.util.Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).replaceFirst("^offset:", ""));
            } catch (RuntimeException e) {
                throw new Fail(400, "Invalid cursor");
            }
        }
        int limit = r.intQ("limit", 20, 50);
        JsonArray feed = Data.social.getAsJsonArray("feed");
        List<JsonElement> items = new ArrayList<>();
        for (int i = offset; i < Math.min(feed.size(), offset + limit); i++) {
            JsonArray f = feed.get(i).getAsJsonArray();
            List<String> recent = StubServer.strings(f.get(3)), top = StubServer.strings(f.get(4));
            Song first = Data.song(recent.get(0));
            items.add(obj("id", f.get(0).getAsString(), "partner_id", f.get(1).getAsString(), "display_name", f.get(2).getAsString(),
                    "title", first.name(), "artist", first.artist(), "text", "Listened to " + first.name() + " by " + first.artist(),
                    "payload", obj("partner_display_name", f.get(2).getAsString(), "partner_recently_played_track_ids", recent,
                            "natas_top_tracks", obj("track_ids", top)),
                    "advisory_disclaimer", "Advisory only; TrackDrop does not verify these claims."));
        }
        String next = offset + limit < feed.size() ? StubServer.b64(("offset:" + (offset + limit)).getBytes(StandardCharsets.UTF_8)) : null;
        return Resp.ok(obj("items", items, "next_cursor", next == null ? JsonNull.INSTANCE : next));
    }

    // ---- agent-stats.example: the agent's reply and actions, computed from the prompt ----

    private static final Map<String, String> SCREENS = new LinkedHashMap<>();
    static {
        SCREENS.put("search", "open_search"); SCREENS.put("your music", "open_library"); SCREENS.put("library", "open_library");
        SCREENS.put("favorite", "open_favorites"); SCREENS.put("favourite", "open_favorites"); SCREENS.put("radio", "open_radio");
        SCREENS.put("station", "open_radio_stations"); SCREENS.put("message", "open_messages"); SCREENS.put("settings", "open_settings");
        SCREENS.put("profile", "open_profile");
    }

    private static Resp agent(Req r) {
        if (!r.is("POST", "/api/v1/ai/agent/message")) throw new Fail(404, "Not found");
        user(r, false);
        String prompt = str(r.json(), "prompt");
        if (prompt == null || prompt.isBlank()) throw new Fail(400, "Missing prompt");
        String text = prompt.toLowerCase(Locale.ROOT);
        List<JsonElement> actions = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (Song s : Data.songs.values()) {
            if (!text.contains(s.name().toLowerCase(Locale.ROOT)) && !text.contains(s.artist().toLowerCase(Locale.ROOT))) continue;
            actions.add(obj("type", "play_song", "title", s.name(), "song_title", s.name(), "artist", s.artist(), "query", s.name() + " " + s.artist(), "apple_music_id", s.id()));
            named.add(s.name() + " by " + s.artist());
        }
        for (String type : List.of("artists", "albums", "playlists")) {
            for (Item i : Data.all(type).values()) {
                if (!text.contains(i.name().toLowerCase(Locale.ROOT))) continue;
                String kind = type.substring(0, type.length() - 1);
                actions.add(obj("type", "open_" + kind, "title", i.name(), "query", i.name(), kind + "_id", i.id(), "artist", type.equals("albums") ? i.subtitle() : null,
                        "playlist", type.equals("playlists") ? i.name() : null, "payload", obj(kind + "_id", i.id())));
            }
        }
        List<String> screens = new ArrayList<>();
        SCREENS.forEach((word, type) -> {
            if (text.contains(word) && screens.stream().noneMatch(s -> s.equals(type))) {
                screens.add(type);
                actions.add(obj("type", type, "title", "Open " + Character.toUpperCase(word.charAt(0)) + word.substring(1)));
            }
        });
        String reply = named.isEmpty() && actions.isEmpty()
                ? "I couldn't find that in the TrackDrop catalog. Name a song, an artist or a screen and I'll take you there."
                : named.isEmpty() ? "Here you go." : "I found " + named.size() + (named.size() == 1 ? " song: " : " songs: ") + String.join(", ", named.subList(0, Math.min(5, named.size()))) + ".";
        return Resp.ok(obj("reply", reply, "speak_text", reply, "actions", actions));
    }

    // ---- releases.example: the release channel; size and SHA-256 are taken from the file served ----

    private static Resp releases(Req r) {
        JsonObject release = Data.release;
        String file = str(release, "file");
        Path apk = Path.of(StubServer.stubsDir(), file);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(apk);
        } catch (IOException e) {
            throw new Fail(503, "Release file missing: " + apk);
        }
        if (r.is("GET", "/downloads/latest.json")) {
            String sha256;
            try { sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception e) { throw new IllegalStateException(e); }
            return Resp.json(200, obj("packageName", str(release, "packageName"), "versionCode", release.get("versionCode"), "versionName", str(release, "versionName"),
                    "bytes", bytes.length, "sha256", sha256, "url", "https://releases.example/downloads/" + file, "notes", str(release, "notes")));
        }
        if (r.is("GET", "/downloads/" + file.replace(".", "\\."))) return new Resp(200, "application/vnd.android.package-archive", bytes);
        throw new Fail(404, "Not found");
    }

    // ---- media.backend.example: artwork (PNG at the asked size) and audio (WAV tones) for every known item ----

    private static Resp media(Req r) {
        if (r.is("GET", "/artwork/([a-z]+)-([^/]+)/(\\d{1,4})x(\\d{1,4})[a-z]*\\.(png|jpg)")) {
            Item item = Data.item(r.g(1), r.g(2));
            return new Resp(200, "image/png", Media.png(item.type() + item.id(), Math.min(2000, Integer.parseInt(r.g(3))), Math.min(2000, Integer.parseInt(r.g(4)))));
        }
        if (r.is("GET", "/audio/(songs|episodes|soundcloud)-([^/]+)\\.wav")) {
            if (r.g(1).equals("songs")) return new Resp(200, "audio/wav", Media.wav(Data.song(r.g(2)).id(), 44100, 3000));
            Item item = Data.item(r.g(1), r.g(2));
            return new Resp(200, "audio/wav", Media.wav(item.id(), Media.STREAM_RATE, Media.durationMs(item)));
        }
        throw new Fail(404, "Not found");
    }

    static final class Media {
        private Media() {}

        /** Episodes and mixes are served at 8 kHz, so minutes of them stay small; songs are three seconds at 44.1 kHz. */
        static final int STREAM_RATE = 8000;

        static int durationMs(Item item) { return item.raw().get("durationMs").getAsInt(); }

        static int bytes(int rate, int ms) { return 44 + (int) ((long) rate * ms / 1000) * 2; }

        /** A sine tone of that length (16-bit mono), its pitch taken from the id. */
        static byte[] wav(String id, int rate, int ms) {
            int samples = (bytes(rate, ms) - 44) / 2;
            double hz = 220 + Math.floorMod(id.hashCode(), 440);
            ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
            return b.array();
        }

        /** A gradient in a colour taken from the key. */
        static byte[] png(String key, int width, int height) {
            BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
            Color base = Color.getHSBColor(Math.floorMod(key.hashCode(), 360) / 360f, 0.55f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++) {
                float shade = 1f - 0.6f * y / image.getHeight();
                int rgb = new Color((int) (base.getRed() * shade), (int) (base.getGreen() * shade), (int) (base.getBlue() * shade)).getRGB();
                for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(image, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        }
    }
}
