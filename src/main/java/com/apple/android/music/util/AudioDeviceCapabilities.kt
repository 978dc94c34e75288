/*
 * Reports two audio facts about the device: whether its model string avoids a fixed list of model
 * codes, and whether any installed decoder handles the audio/eac3-joc MIME type. Both checks are
 * static companion functions that share no state. Each reads the platform every time it runs and
 * caches nothing.
 */
package com.apple.android.music.util

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import java.util.Arrays
import java.util.stream.Collectors

class AudioDeviceCapabilities {
    companion object {
        /** Returns true unless [Build.MODEL] contains one of the listed model codes. */
        fun isNotBlockedModel(): Boolean {
            // The filter matches each code case-insensitively as a substring, so a model such as
            // "SM-G920F" matches "SM-G920"; the result is true only when the collected list is
            // empty.
            return java.util.ArrayList(
                Arrays.stream(
                    arrayOf(
                        "SM-A810",
                        "SM-G890",
                        "SM-G920",
                        "SM-G925",
                        "SM-G928",
                        "SM-N920"
                    )
                ).filter { str: String ->
                    Build.MODEL.contains(
                        str,
                        ignoreCase = true
                    )
                }.collect(Collectors.toList())
            ).size == 0
        }

        @JvmStatic
        fun isDolbyDigitalPlusAvailable(): Boolean {
            // Encoders are skipped, and the first decoder type equal to audio/eac3-joc (ignoring
            // case) returns true at once; false comes only after every regular codec is scanned.
            for (codecInfo: MediaCodecInfo in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (!codecInfo.isEncoder) {
                    for (type: String? in codecInfo.supportedTypes) {
                        if (type.equals(
                                "audio/eac3-joc",
                                ignoreCase = true
                            )
                        ) {
                            return true
                        }
                    }
                }
            }
            return false
        }
    }
}
