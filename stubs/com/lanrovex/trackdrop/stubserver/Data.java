// Stand-in server for TrackDrop's backend, the podcast directory, SoundCloud and the Apple Music API: the data it
// serves, read from stubs/data (catalog.json, podcasts.json, social.json, release.json).
package com.lanrovex.trackdrop.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the four JSON data files of the given directory into static maps: songs keyed by id, built
 * from each album's track rows, and items grouped by type (albums, artists, playlists, stations,
 * soundcloud, episodes, shows, users) and kept in file order; lookups by id throw a 404 failure
 * for unknown ids, and the URL helpers build media-host paths for artwork and audio.
 */
final class Data {
    record Song(String id, String name, String artist, String album, String albumId, int ms, String isrc, String genre) {}

    /** An album, artist, playlist, station, podcast show or SoundCloud track; subtitle is its artist, curator or publisher. */
    record Item(String type, String id, String name, String subtitle, List<String> tracks, List<String> genres, boolean live, JsonObject raw) {}

    static final Map<String, Song> songs = new LinkedHashMap<>();
    static final Map<String, Map<String, Item>> items = new HashMap<>();
    static JsonObject catalog, social, release;
    static Path dir;

    private Data() {}

    static synchronized void load(Path directory) {
        dir = directory;
        catalog = StubServer.readJson(dir.resolve("catalog.json")).getAsJsonObject();
        social = StubServer.readJson(dir.resolve("social.json")).getAsJsonObject();
        release = StubServer.readJson(dir.resolve("release.json")).getAsJsonObject();
        JsonObject podcasts = StubServer.readJson(dir.resolve("podcasts.json")).getAsJsonObject();
        songs.clear();
        items.clear();
        for (JsonElement e : catalog.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject();
            List<String> tracks = new ArrayList<>();
            for (JsonElement t : a.getAsJsonArray("tracks")) {
                var track = t.getAsJsonArray();
                String id = track.get(0).getAsString();
                tracks.add(id);
                songs.put(id, new Song(id, track.get(1).getAsString(), str(a, "artist"), str(a, "name"), str(a, "id"), track.get(2).getAsInt(), track.get(3).getAsString(), str(a, "genre")));
            }
            put(new Item("albums", str(a, "id"), str(a, "name"), str(a, "artist"), tracks, List.of(str(a, "genre")), false, a));
        }
        for (JsonElement e : catalog.getAsJsonArray("artists")) {
            JsonObject a = e.getAsJsonObject();
            put(new Item("artists", str(a, "id"), str(a, "name"), null, List.of(), StubServer.strings(a.get("genres")), false, a));
        }
        for (JsonElement e : catalog.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject();
            put(new Item("playlists", str(p, "id"), str(p, "name"), str(p, "curator"), StubServer.strings(p.get("tracks")), List.of(), false, p));
        }
        for (JsonElement e : catalog.getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject();
            put(new Item("stations", str(s, "id"), str(s, "name"), "Apple Music", List.of(), List.of(), s.has("live") && s.get("live").getAsBoolean(), s));
        }
        for (JsonElement e : catalog.getAsJsonArray("soundcloud")) {
            JsonObject t = e.getAsJsonObject();
            put(new Item("soundcloud", str(t, "id"), str(t, "title"), str(t, "artist"), List.of(), List.of(), false, t));
        }
        for (JsonElement e : podcasts.getAsJsonArray("shows")) {
            JsonObject s = e.getAsJsonObject();
            List<String> episodes = new ArrayList<>();
            for (JsonElement ep : s.getAsJsonArray("episodes")) {
                var episode = ep.getAsJsonArray();
                episodes.add(episode.get(0).getAsString());
                put(new Item("episodes", episode.get(0).getAsString(), episode.get(1).getAsString(), str(s, "id"), List.of(), List.of(), false,
                        StubServer.obj("durationMs", episode.get(2).getAsInt())));
            }
            put(new Item("shows", str(s, "id"), str(s, "title"), str(s, "publisher"), episodes, List.of(str(s, "genre")), false, s));
        }
        for (JsonElement e : social.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            put(new Item("users", str(u, "id"), str(u, "display_name"), str(u, "handle"), List.of(), List.of(), false, u));
        }
    }

    private static void put(Item item) { items.computeIfAbsent(item.type(), k -> new LinkedHashMap<>()).put(item.id(), item); }

    private static String str(JsonObject o, String name) { return StubServer.str(o, name); }

    static Map<String, Item> all(String type) { return items.getOrDefault(type, Map.of()); }

    /** The item, or a 404 when the id is unknown. */
    static Item item(String type, String id) {
        Item item = all(type).get(id);
        if (item == null) throw new StubServer.Fail(404, "Unknown " + type + " id " + id);
        return item;
    }

    static Song song(String id) {
        Song song = songs.get(id);
        if (song == null) throw new StubServer.Fail(404, "Unknown song id " + id);
        return song;
    }

    /** Artwork with Apple's {w}x{h} size placeholders; the media host draws it at the asked size. */
    static String artwork(String key) { return StubServer.MEDIA + "/artwork/" + key + "/{w}x{h}.png"; }

    static String artwork(String key, int size) { return StubServer.MEDIA + "/artwork/" + key + "/" + size + "x" + size + ".png"; }

    static String audio(String key) { return StubServer.MEDIA + "/audio/" + key + ".wav"; }
}
