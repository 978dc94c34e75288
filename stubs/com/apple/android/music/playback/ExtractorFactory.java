// Stand-in ExoPlayer-shaped type for the playback library: makes the extractor for an input.
package com.apple.android.music.playback;

public interface ExtractorFactory {
    Extractor createExtractor(ExtractorInput input, ExtractorOutput output);
}
