package com.lanrovex.trackdrop.podcasts

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

/** The array's object entries, skipping anything else. */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
