// Stand-in server for TrackDrop's backend, the podcast directory, SoundCloud and the Apple Music API: the Apple Music
// API part (api.music.apple.com, amp-api.music.apple.com) and www.apple.com, which also hands out music user tokens
// to the Apple sign-in stand-in: POST https://www.apple.com/stub/music-user-token [{"storefront":"us"}]
// answers {"musicUserToken","storefrontId"}. Developer tokens come from api.backend.example (Services).
package com.lanrovex.trackdrop.stubserver;

import static com.lanrovex.trackdrop.stubserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanrovex.trackdrop.stubserver.Data.Item;
import com.lanrovex.trackdrop.stubserver.Data.Song;
import com.lanrovex.trackdrop.stubserver.StubServer.Fail;
import com.lanrovex.trackdrop.stubserver.StubServer.Req;
import com.lanrovex.trackdrop.stubserver.StubServer.Resp;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AppleMusicApi {
    private static final String SF = "/v1/catalog/([a-z]{2})";
    private static final String TYPES = "(songs|albums|artists|playlists|stations)";
    private static final String LIB = "(songs|albums|playlists)";
    /** The stand-in answers at most this many library items per page, whatever the limit asks. */
    private static final int LIBRARY_PAGE = 10;
    private static final Map<String, Map<String, Set<String>>> libraries = new ConcurrentHashMap<>();
    private static final AtomicInteger musicUsers = new AtomicInteger();

    private AppleMusicApi() {}

    /** A fresh start forgets the libraries; tokens stay valid (they carry their own proof). */
    static void reset() { libraries.clear(); }

    static Resp handleWeb(Req r) {
        if (r.is("POST", "/stub/music-user-token")) {
            String storefront = r.body.length == 0 ? null : StubServer.str(r.json(), "storefront");
            storefront = storefront == null || !storefront.matches("[a-z]{2}") ? "us" : storefront;
            String user = "m" + musicUsers.incrementAndGet() + "-" + StubServer.b64(StubServer.randomBytes(4));
            return Resp.ok(obj("musicUserToken", StubServer.issue("mut", user + ":" + storefront), "storefrontId", storefront));
        }
        if (r.is("GET", "/")) return Resp.text("text/html", "<!doctype html><title>Apple</title><p>Reachable.</p>");
        throw new Fail(404, "Not found");
    }

    static Resp handle(Req r) {
        if (r.path.startsWith("/v1/play/") && !"radioStation".equals(r.q("kind"))) return PlayAssets.handle(r);
        if (StubServer.subject("dev", r.bearer()) == null) throw new Fail(401, "Unauthorized");
        if (r.path.startsWith("/v1/me/")) return me(r, musicUser(r));
        if (r.is("GET", SF + "/charts")) return charts(r);
        if (r.is("GET", SF + "/search")) return search(r);
        if (r.is("GET", SF + "/artists/([^/]+)/view/top-songs")) {
            Item artist = Data.item("artists", r.g(2));
            List<JsonElement> top = new ArrayList<>();
            for (String id : ranked()) if (Data.songs.get(id).artist().equals(artist.name())) top.add(song(Data.songs.get(id), false));
            return list(r, top, "/v1/catalog/" + r.g(1) + "/artists/" + artist.id() + "/view/top-songs", r.intQ("limit", 10, 100));
        }
        // The player's queue providers: albums and playlists by ids with the playback extension come with their tracks,
        // a live station is asked for by POST, and its stream asset comes from play/assets.
        if (r.is("GET", SF + "/(albums|playlists)") && r.q("extend") != null) {
            List<JsonElement> found = new ArrayList<>();
            for (String id : r.required("ids").split(",")) if (Data.all(r.g(2)).containsKey(id)) found.add(resource(r.g(2), id, true));
            return Resp.ok(obj("data", found));
        }
        if (r.is("POST", SF + "/stations/([^/]+)")) return Resp.ok(obj("data", List.of(resource("stations", r.g(2), false))));
        if (r.is("GET", "/v1/play/assets") && "radioStation".equals(r.q("kind"))) {
            Item station = Data.item("stations", r.required("id"));
            if (!station.live()) throw new Fail(404, "Not a live station: " + station.id());
            List<String> songs = ranked();
            return Resp.ok(obj("assets", List.of(obj("url", Data.audio("songs-" + songs.get(Math.floorMod(station.id().hashCode(), songs.size())))))));
        }
        if (r.is("GET", SF + "/" + TYPES + "/([^/]+)")) return Resp.ok(obj("data", List.of(resource(r.g(2), r.g(3), true))));
        if (r.is("GET", SF + "/" + TYPES)) {
            List<JsonElement> found = new ArrayList<>();
            for (String id : r.required("ids").split(",")) {
                if (r.g(2).equals("songs") ? Data.songs.containsKey(id) : Data.all(r.g(2)).containsKey(id)) found.add(resource(r.g(2), id, false));
            }
            return Resp.ok(obj("data", found));
        }
        throw new Fail(404, "Not found");
    }

    private static String musicUser(Req r) {
        String subject = StubServer.subject("mut", r.header("Music-User-Token"));
        if (subject == null) throw new Fail(401, "Music user token required");
        // Each user's library lives only in this server's memory. It starts as a copy of the
        // catalog's seed "library" lists and is dropped by reset(). Apple Music keeps a user's
        // library on its servers across sessions.
        libraries.computeIfAbsent(subject.substring(0, subject.indexOf(':')), k -> {
            Map<String, Set<String>> library = new ConcurrentHashMap<>();
            for (String type : List.of("songs", "albums", "playlists")) {
                library.put(type, java.util.Collections.synchronizedSet(new LinkedHashSet<>(StubServer.strings(Data.catalog.getAsJsonObject("library").get(type)))));
            }
            return library;
        });
        return subject;
    }

    private static Resp me(Req r, String subject) {
        Map<String, Set<String>> library = libraries.get(subject.substring(0, subject.indexOf(':')));
        String storefront = subject.substring(subject.indexOf(':') + 1);
        if (r.is("GET", "/v1/me/storefront")) {
            return Resp.ok(obj("data", List.of(obj("id", storefront, "type", "storefronts", "href", "/v1/me/storefront",
                    "attributes", obj("name", storefront.toUpperCase(), "defaultLanguageTag", "en-US")))));
        }
        if (r.is("POST", "/v1/me/renew-music-user-token")) return Resp.ok(obj("musicUserToken", StubServer.issue("mut", subject)));
        if (r.is("GET", "/v1/me/recommendations")) {
            List<JsonElement> groups = new ArrayList<>();
            for (JsonElement e : Data.catalog.getAsJsonArray("recommendations")) {
                if (!e.getAsJsonObject().has("nested")) groups.add(group(e.getAsJsonObject(), 0));
            }
            return list(r, groups, "/v1/me/recommendations", r.intQ("limit", 10, 30));
        }
        if (r.is("GET", "/v1/me/recommendations/([^/]+)")) return Resp.ok(obj("data", List.of(group(recommendation(r.g(1)), 0))));
        if (r.is("GET", "/v1/me/recommendations/([^/]+)/contents")) return Resp.ok(obj("data", contents(recommendation(r.g(1)), 0)));
        if (r.is("POST", "/v1/me/play-activity")) {
            // The library's reporting service sends its stored play-activity events here: {"events":[...]}.
            if (!(r.json().get("events") instanceof JsonArray)) throw new Fail(400, "events required");
            return Resp.json(202, new JsonObject());
        }
        if (r.is("POST", "/v1/me/library")) {
            for (String type : List.of("songs", "albums", "playlists")) {
                String ids = r.q("ids[" + type + "]");
                if (ids != null) for (String id : ids.split(",")) {
                    resource(type, id, false);
                    library.get(type).add(id);
                }
            }
            return Resp.json(202, new JsonObject());
        }
        if (r.is("DELETE", "/v1/me/library/" + LIB + "/([^/]+)")) {
            if (!library.get(r.g(1)).remove(catalogId(r.g(2)))) throw new Fail(404, "Not in library");
            return new Resp(204, "application/json", new byte[0]);
        }
        if (r.is("POST", "/v1/me/stations/next-tracks/([^/]+)")) {
            Item station = Data.item("stations", r.g(1));
            List<String> songs = ranked();
            int start = Math.floorMod(station.id().hashCode(), songs.size());
            List<JsonElement> next = new ArrayList<>();
            for (int i = 0; i < Math.min(r.intQ("limit", 10, 25), songs.size()); i++) next.add(song(Data.songs.get(songs.get((start + i) % songs.size())), false));
            return Resp.ok(obj("data", next));
        }
        if (r.is("GET", "/v1/me/library/(albums|playlists)") && r.q("ids") != null && r.q("extend") != null) {
            List<JsonElement> data = new ArrayList<>();
            for (String id : r.q("ids").split(",")) if (library.get(r.g(1)).contains(catalogId(id))) data.add(libraryResource(r.g(1), catalogId(id), true));
            return Resp.ok(obj("data", data));
        }
        if (r.is("GET", "/v1/me/library/" + LIB)) {
            List<JsonElement> data = new ArrayList<>();
            List<String> ids = new ArrayList<>(library.get(r.g(1)));
            if (r.q("ids") != null) {
                List<String> asked = new ArrayList<>();
                for (String id : r.q("ids").split(",")) if (ids.contains(catalogId(id))) asked.add(catalogId(id));
                ids = asked;
            }
            for (String id : ids) data.add(libraryResource(r.g(1), id, false));
            return list(r, data, "/v1/me/library/" + r.g(1), Math.min(LIBRARY_PAGE, r.intQ("limit", 25, 100)));
        }
        if (r.is("GET", "/v1/me/library/(albums|playlists)/([^/]+)(/tracks)?")) {
            String id = catalogId(r.g(2));
            if (!library.get(r.g(1)).contains(id)) throw new Fail(404, "Not in library: " + r.g(2));
            if (r.g(3) == null) return Resp.ok(obj("data", List.of(libraryResource(r.g(1), id, true))));
            List<JsonElement> tracks = new ArrayList<>();
            for (String songId : Data.item(r.g(1), id).tracks()) tracks.add(song(Data.songs.get(songId), true));
            return list(r, tracks, "/v1/me/library/" + r.g(1) + "/" + r.g(2) + "/tracks", Math.min(LIBRARY_PAGE, r.intQ("limit", 25, 100)));
        }
        throw new Fail(404, "Not found");
    }

    private static Resp charts(Req r) {
        JsonObject results = new JsonObject();
        int limit = r.intQ("limit", 20, 200);
        JsonObject charts = Data.catalog.getAsJsonObject("charts");
        for (String type : r.required("types").split(",")) {
            if (!charts.has(type)) continue;
            List<JsonElement> data = new ArrayList<>();
            for (String id : StubServer.strings(charts.get(type))) data.add(resource(type, id, false));
            String href = "/v1/catalog/" + r.g(1) + "/charts?types=" + type;
            int offset = r.intQ("offset", 0, 0);
            JsonArray one = new JsonArray();
            one.add(obj("chart", "most-played", "name", "Top " + Character.toUpperCase(type.charAt(0)) + type.substring(1), "orderId", "most-played:" + type,
                    "href", href, "data", StubServer.page(data, offset, limit), "next", offset + limit < data.size() ? href + "&offset=" + (offset + limit) : null));
            results.add(type, one);
        }
        return Resp.ok(obj("results", results));
    }

    private static Resp search(Req r) {
        String term = r.required("term");
        int limit = r.intQ("limit", 5, 25), offset = r.intQ("offset", 0, 0);
        JsonObject results = new JsonObject();
        for (String type : r.required("types").split(",")) {
            List<JsonElement> found = new ArrayList<>();
            if (type.equals("songs")) {
                for (Song s : Data.songs.values()) if (StubServer.matches(term, s.name(), s.artist(), s.album())) found.add(song(s, false));
            } else if (List.of("albums", "artists", "playlists", "stations").contains(type)) {
                for (Item i : Data.all(type).values()) if (StubServer.matches(term, i.name(), java.util.Objects.toString(i.subtitle(), ""))) found.add(resource(type, i.id(), false));
            } else {
                continue;
            }
            if (found.isEmpty()) continue;
            String href = "/v1/catalog/" + r.g(1) + "/search?term=" + URLEncoder.encode(term, StandardCharsets.UTF_8) + "&types=" + type + "&limit=" + limit;
            results.add(type, obj("href", href, "data", StubServer.page(found, offset, limit),
                    "next", offset + limit < found.size() ? href + "&offset=" + (offset + limit) : null));
        }
        return Resp.ok(obj("results", results, "meta", obj("results", obj("order", new ArrayList<>(results.keySet())))));
    }

    /** A page of data with a next link (keeping the other query parameters) when more remains. */
    private static Resp list(Req r, List<JsonElement> all, String path, int limit) {
        int offset = r.intQ("offset", 0, 0);
        String next = null;
        if (offset + limit < all.size()) {
            StringBuilder href = new StringBuilder(path).append("?offset=").append(offset + limit);
            for (var q : new java.util.TreeMap<>(r.query).entrySet()) {
                if (!q.getKey().equals("offset")) href.append('&').append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
            }
            next = href.toString();
        }
        return Resp.ok(obj("data", StubServer.page(all, offset, limit), "next", next, "meta", obj("total", all.size())));
    }

    /** Song ids ordered by chart position, then catalog order. */
    private static List<String> ranked() {
        LinkedHashSet<String> order = new LinkedHashSet<>(StubServer.strings(Data.catalog.getAsJsonObject("charts").get("songs")));
        order.addAll(Data.songs.keySet());
        return new ArrayList<>(order);
    }

    /**
     * Library ids here are always the catalog id with a one-letter prefix and a dot, so stripping
     * the prefix recovers the catalog id. In the Apple Music API, library ids are separate
     * identifiers and cannot be turned into catalog ids this way.
     */
    private static String catalogId(String libraryId) { return libraryId.matches("[ilp]\\..+") ? libraryId.substring(2) : libraryId; }

    private static JsonObject recommendation(String id) {
        for (JsonElement e : Data.catalog.getAsJsonArray("recommendations")) if (id.equals(StubServer.str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        throw new Fail(404, "Unknown recommendation " + id);
    }

    private static JsonObject group(JsonObject rec, int depth) {
        String id = StubServer.str(rec, "id");
        String href = "/v1/me/recommendations/" + id;
        JsonObject relationship = obj("href", href + "/contents", "data", rec.has("linkOnly") ? null : contents(rec, depth));
        return obj("id", id, "type", "personal-recommendation", "href", href,
                "attributes", obj("title", obj("stringForDisplay", StubServer.str(rec, "title")), "kind", "music-recommendations", "isGroupRecommendation", StubServer.strings(rec.get("contents")).get(0).startsWith("recommendations:")),
                "relationships", obj("contents", relationship));
    }

    private static List<JsonElement> contents(JsonObject rec, int depth) {
        List<JsonElement> out = new ArrayList<>();
        for (String ref : StubServer.strings(rec.get("contents"))) {
            String type = ref.substring(0, ref.indexOf(':')), id = ref.substring(ref.indexOf(':') + 1);
            if (!type.equals("recommendations")) out.add(resource(type, id, false));
            else if (depth < 3) out.add(group(recommendation(id), depth + 1));
        }
        return out;
    }

    static JsonObject resource(String type, String id, boolean withTracks) {
        if (type.equals("songs")) return song(Data.song(id), false);
        Item item = Data.item(type, id);
        JsonObject attributes = attributes(item);
        // Catalog hrefs here and in song() always name the "us" storefront, whatever storefront
        // the request path gave. The Apple Music API puts the requested storefront in the hrefs it
        // returns.
        String href = "/v1/catalog/us/" + type + "/" + id;
        attributes.add("playParams", obj("id", id, "kind", switch (type) { case "albums" -> "album"; case "playlists" -> "playlist"; case "stations" -> "radioStation"; default -> "artist"; }));
        return obj("id", id, "type", type, "href", href, "attributes", attributes, "relationships", withTracks && !item.tracks().isEmpty() ? tracks(item, false, href) : null);
    }

    private static JsonObject libraryResource(String type, String id, boolean withTracks) {
        if (type.equals("songs")) return song(Data.song(id), true);
        Item item = Data.item(type, id);
        String libraryId = (type.equals("albums") ? "l." : "p.") + id;
        JsonObject attributes = attributes(item);
        attributes.add("playParams", obj("id", libraryId, "kind", type.equals("albums") ? "album" : "playlist", "isLibrary", true, "catalogId", id));
        String href = "/v1/me/library/" + type + "/" + libraryId;
        return obj("id", libraryId, "type", "library-" + type, "href", href, "attributes", attributes, "relationships", withTracks ? tracks(item, true, href) : null);
    }

    private static JsonObject attributes(Item item) {
        JsonObject a = obj("name", item.name(), "artwork", obj("url", Data.artwork(item.type() + "-" + item.id()), "width", 1200, "height", 1200, "bgColor", "1c1b22"));
        switch (item.type()) {
            case "albums" -> { a.addProperty("artistName", item.subtitle()); a.addProperty("trackCount", item.tracks().size()); a.add("genreNames", StubServer.el(item.genres())); }
            case "playlists" -> { a.addProperty("curatorName", item.subtitle()); a.add("description", obj("standard", item.name() + " by " + item.subtitle())); }
            case "stations" -> { a.addProperty("isLive", item.live()); a.addProperty("stationProviderName", item.subtitle()); }
            default -> a.add("genreNames", StubServer.el(item.genres()));
        }
        return a;
    }

    private static JsonObject tracks(Item item, boolean library, String href) {
        List<JsonElement> data = new ArrayList<>();
        for (String songId : item.tracks()) data.add(song(Data.songs.get(songId), library));
        return obj("tracks", obj("href", href + "/tracks", "data", data));
    }

    static JsonObject song(Song s, boolean library) {
        String id = library ? "i." + s.id() : s.id();
        JsonObject playParams = library ? obj("id", id, "kind", "song", "isLibrary", true, "catalogId", s.id()) : obj("id", id, "kind", "song");
        return obj("id", id, "type", library ? "library-songs" : "songs", "href", (library ? "/v1/me/library/songs/" : "/v1/catalog/us/songs/") + id,
                "attributes", obj("name", s.name(), "artistName", s.artist(), "albumName", s.album(), "durationInMillis", s.ms(), "isrc", library ? null : s.isrc(),
                        "url", "https://music.apple.com/us/song/" + s.id(),
                        "genreNames", List.of(s.genre()), "trackNumber", Data.item("albums", s.albumId()).tracks().indexOf(s.id()) + 1,
                        "artwork", obj("url", Data.artwork("albums-" + s.albumId()), "width", 1200, "height", 1200),
                        "previews", List.of(obj("url", Data.audio("songs-" + s.id()))), "playParams", playParams));
    }
}
