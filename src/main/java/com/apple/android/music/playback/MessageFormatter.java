/*
 * Concatenates any number of parts in the order given, with no separator; with no parts the result
 * is an empty string.
 */
package com.apple.android.music.playback;

/**
 * Joins message parts into one string.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String formatMessage(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) builder.append(part);
        return builder.toString();
    }
}
