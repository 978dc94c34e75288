// Stand-in ExoPlayer-shaped type for the playback library: turns a StyleSet into spans on the cue text.
package com.apple.android.music.playback;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public final class SpanApplier {
    private SpanApplier() {
    }

    public static void applyStyle(SpannableStringBuilder builder, int start, int end, StyleSet style) {
        int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        if (style.bold || style.italic) {
            int typeface = (style.bold ? Typeface.BOLD : 0) | (style.italic ? Typeface.ITALIC : 0);
            builder.setSpan(new StyleSpan(typeface), start, end, flags);
        }
        if (style.underline) builder.setSpan(new UnderlineSpan(), start, end, flags);
        if (style.fontColor != null) builder.setSpan(new ForegroundColorSpan(style.fontColor), start, end, flags);
    }
}
