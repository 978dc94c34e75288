/*
 * Returns the trimmed text of the first present, non-null, non-blank key, or null.
 */
@file:JvmName("AccountRepositoryKt")

package com.lanrovex.trackdrop.account

import org.json.JSONObject

internal fun JSONObject.stringValue(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
    opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.trim()?.takeIf(String::isNotEmpty)
}
