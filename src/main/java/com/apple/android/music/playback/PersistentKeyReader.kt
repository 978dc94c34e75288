/*
 * Loads persistent-key data from a persistentKey.nfo JSON file in the given directory. It returns
 * a new empty PersistentKeyData when the file does not exist or its text fails to parse as JSON.
 */
package com.apple.android.music.playback

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File

abstract class PersistentKeyReader {

    companion object {
        internal fun read(dir: File): PersistentKeyData {
            val persistentKeyInfoFile =
                File(dir, "persistentKey.nfo")
            if (!persistentKeyInfoFile.exists()) {
                return PersistentKeyData()
            }
            // Gson reads the whole file text. Only JsonSyntaxException is caught, so other
            // failures, such as a read error, propagate to the caller.
            try {
                return Gson().fromJson(
                    persistentKeyInfoFile.readText(),
                    PersistentKeyData::class.java
                )
            } catch (exception: JsonSyntaxException) {
                "deserializing() persistentKeyInfo is illegal " +
                        "persistentKeyInfoFile = ${persistentKeyInfoFile.readText()}, " +
                        "exception = $exception"
                return PersistentKeyData()
            }
        }
    }
}
