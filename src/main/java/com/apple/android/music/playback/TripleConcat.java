/*
 * Joins three strings with +, so a null argument appears as the text "null".
 */
package com.apple.android.music.playback;

/**
 * Joins three strings.
 */
public final class TripleConcat {
    private TripleConcat() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
