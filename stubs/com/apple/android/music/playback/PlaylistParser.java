// Stand-in ExoPlayer-shaped type for the playback library: parses an HLS master playlist into a VariantPlaylist and a media playlist into a
// MediaPlaylist.
package com.apple.android.music.playback;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the whole stream as UTF-8 and drops blank lines; empty input always fails, and the #EXTM3U
 * header is required only when strict. Any #EXT-X-STREAM-INF line makes it a master playlist: the
 * line after each such tag becomes a variant, resolved against the playlist uri, whose format
 * takes its index as id, AVERAGE-BANDWIDTH (else BANDWIDTH), CODECS, and the channels and sample
 * rate of its AUDIO group's #EXT-X-MEDIA entry. Otherwise each non-tag line is a segment carrying
 * the last #EXTINF duration and #EXT-X-KEY attributes, with start times summed.
 */
public final class PlaylistParser {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public final VariantPlaylist masterPlaylist;
    public final boolean strict;

    public PlaylistParser(VariantPlaylist masterPlaylist, boolean strict) {
        this.masterPlaylist = masterPlaylist;
        this.strict = strict;
    }

    public Object parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ArrayList<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        if (lines.isEmpty() || (strict && !lines.get(0).equals("#EXTM3U"))) {
            throw new ParserException("Input does not start with the #EXTM3U header");
        }
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) return parseMaster(uri.toString(), lines);
        }
        return parseMedia(uri.toString(), lines);
    }

    private static VariantPlaylist parseMaster(String baseUri, ArrayList<String> lines) {
        HashMap<String, Integer> groupChannels = new HashMap<>();
        HashMap<String, Integer> groupSampleRates = new HashMap<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                HashMap<String, String> attributes = attributes(line);
                String channels = attributes.get("CHANNELS");
                if (attributes.get("GROUP-ID") != null && channels != null) {
                    groupChannels.put(attributes.get("GROUP-ID"), Integer.parseInt(channels.split("/")[0]));
                }
                String sampleRate = attributes.get("SAMPLE-RATE");
                if (attributes.get("GROUP-ID") != null && sampleRate != null) {
                    groupSampleRates.put(attributes.get("GROUP-ID"), Integer.parseInt(sampleRate));
                }
            }
        }
        ArrayList<VariantPlaylist.Variant> variants = new ArrayList<>();
        for (int i = 0; i < lines.size() - 1; i++) {
            if (!lines.get(i).startsWith("#EXT-X-STREAM-INF:")) continue;
            HashMap<String, String> attributes = attributes(lines.get(i));
            String audioGroupId = attributes.get("AUDIO");
            String bandwidth = attributes.get("AVERAGE-BANDWIDTH") != null ? attributes.get("AVERAGE-BANDWIDTH") : attributes.get("BANDWIDTH");
            Integer channels = audioGroupId == null ? null : groupChannels.get(audioGroupId);
            Integer sampleRate = audioGroupId == null ? null : groupSampleRates.get(audioGroupId);
            Format format = new Format(Integer.toString(variants.size()), null, attributes.get("CODECS"),
                    bandwidth == null ? -1 : Integer.parseInt(bandwidth), channels == null ? -1 : channels,
                    sampleRate == null ? -1 : sampleRate, null);
            variants.add(new VariantPlaylist.Variant(UrlResolver.resolve(baseUri, lines.get(i + 1)), format, audioGroupId));
        }
        return new VariantPlaylist(baseUri, variants);
    }

    private static MediaPlaylist parseMedia(String baseUri, ArrayList<String> lines) {
        ArrayList<MediaSegment> segments = new ArrayList<>();
        String method = null, keyUri = null, keyFormat = null, iv = null;
        long durationUs = 0, startUs = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-KEY:")) {
                HashMap<String, String> attributes = attributes(line);
                method = attributes.get("METHOD");
                keyUri = attributes.get("URI");
                keyFormat = attributes.get("KEYFORMAT");
                iv = attributes.get("IV");
            } else if (line.startsWith("#EXTINF:")) {
                String duration = line.substring(8).split(",")[0];
                durationUs = (long) (Double.parseDouble(duration) * 1000000);
            } else if (!line.startsWith("#")) {
                segments.add(new MediaSegment(line, durationUs, startUs, method, keyUri, keyFormat, iv));
                startUs += durationUs;
                durationUs = 0;
            }
        }
        return new MediaPlaylist(baseUri, segments);
    }

    private static HashMap<String, String> attributes(String line) {
        HashMap<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) value = value.substring(1, value.length() - 1);
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }
}
