/*
 * Reads a JSON error body and builds a BaseMediaApiError from the first object in its top-level
 * "errors" array, copying title and detail. It returns null when there is no "errors" key or the
 * array is empty. Parsing stops after that first object, so later errors and keys after it are not
 * read.
 */
package com.apple.android.music.playback

import android.util.JsonReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object ErrorResponseParser {
    @JvmStatic
    @Throws(IOException::class)
    fun parseErrorResponse(stream: InputStream): BaseMediaApiError? {
        val reader = JsonReader(InputStreamReader(stream, "UTF-8"))
        // The body must be a JSON object; anything else makes beginObject throw.
        reader.beginObject()
        var baseMediaApiError: BaseMediaApiError? = null
        while (true) {
            if (!reader.hasNext()) {
                break
            } else if (reader.nextName() != "errors") {
                reader.skipValue()
            } else {
                reader.beginArray()
                if (reader.hasNext()) {
                    reader.beginObject()
                    var code = ""
                    var title = code
                    var detail = title
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "code" -> {
                                code = reader.nextString()
                            }
                            "title" -> {
                                title = reader.nextString()
                            }
                            "detail" -> {
                                detail = reader.nextString()
                            }
                            else -> reader.skipValue()
                        }
                    }
                    // Codes 40300, 40301 and 40302 map to INVALID_MUT; any other code, including
                    // an absent one, maps to INVALID_SUBSCRIPTION.
                    baseMediaApiError = when (code) {
                        "40300", "40301", "40302" -> {
                            BaseMediaApiError(ErrorType.INVALID_MUT, title, detail)
                        }
                        else -> BaseMediaApiError(ErrorType.INVALID_SUBSCRIPTION, title, detail)
                    }
                }
            }
        }
        return baseMediaApiError
    }
}
