/*
 * IOException whose message names the mime type of a track group that a sample queue could not be
 * bound to.
 */
package com.apple.android.music.playback;

import java.io.IOException;

public final class SampleQueueBindException extends IOException {
    public SampleQueueBindException(String str) {
        super(MessageFormatter.formatMessage("Unable to bind a sample queue to TrackGroup with mime type ", str, "."));
    }
}
