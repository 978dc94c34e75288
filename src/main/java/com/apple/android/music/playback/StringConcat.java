package com.apple.android.music.playback;

/**
 * Starts a builder with text, a number, text, a number and text, to which more is appended.
 */
public final class StringConcat {
    private StringConcat() {
    }

    public static StringBuilder builder(String first, int second, String third, int fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }
}
