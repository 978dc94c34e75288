/*
 * Concatenates two strings with no separator; a null argument becomes the text null.
 */
package com.apple.android.music.playback;

/**
 * Joins two strings.
 */
public final class PairConcat {
    private PairConcat() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
