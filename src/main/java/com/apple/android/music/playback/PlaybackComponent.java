/*
 * Abstract base combining a track selector with player event, callback and renderer-listener
 * roles.
 */
package com.apple.android.music.playback;

public abstract class PlaybackComponent
		extends TrackSelector implements PlayerEvents, PlayerCallback, RendererListener {
}
