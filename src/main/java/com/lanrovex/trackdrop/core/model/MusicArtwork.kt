package com.lanrovex.trackdrop.core.model

/**
 * Fills Apple's {w}x{h} artwork template at 600x600. Null, blank, "null" and non-http(s) values
 * give null.
 */
fun musicArtworkUrl(raw: String?): String? {
    val url = raw?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: return null
    if (!url.startsWith("https://") && !url.startsWith("http://")) return null
    return url.replace("{w}", "600").replace("{h}", "600")
}

@JvmName("musicArtworkUrlOf")
fun String?.musicArtworkUrl(): String? = musicArtworkUrl(this)
