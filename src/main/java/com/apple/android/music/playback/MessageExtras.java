package com.apple.android.music.playback;

import android.os.Message;

/**
 * Carries a long (an item id) in a message's data.
 */
public final class MessageExtras {
    private static final String KEY_LONG = "long";

    private MessageExtras() {
    }

    public static Message setLong(Message message, long value) {
        message.getData().putLong(KEY_LONG, value);
        return message;
    }

    public static long getLong(Message message) {
        return message.getData().getLong(KEY_LONG);
    }
}
