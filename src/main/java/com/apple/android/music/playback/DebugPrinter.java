/*
 * Appends value and suffix to the caller's builder and then prints the whole builder as one line,
 * so the builder keeps the appended text.
 */
package com.apple.android.music.playback;

import java.io.PrintWriter;

public abstract class DebugPrinter {
    public static void printEntry(StringBuilder sb, int value, String suffix, PrintWriter printer) {
        printer.println(sb.append(value).append(suffix).toString());
    }
}
