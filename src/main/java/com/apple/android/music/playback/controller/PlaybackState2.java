package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * Plain mutable holder with public fields and no synchronization of its own.
 */
public final class PlaybackState2
{
   /**
    * The {@link PlaybackQueueItemProvider} used to provide items.
    */
   public PlaybackQueueItemProvider itemProvider;
   public int playbackIndex;
   public int numberToPlay;
   public boolean playWhenReady;
}
