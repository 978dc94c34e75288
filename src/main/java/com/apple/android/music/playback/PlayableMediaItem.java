package com.apple.android.music.playback;

import android.os.Parcelable;

import com.apple.android.music.playback.model.PlayerMediaItem;

/**
 * An item the player can be handed as a whole, so it travels as a Parcelable.
 */
public interface PlayableMediaItem extends PlayerMediaItem, Parcelable {
}
