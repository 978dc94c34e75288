package com.lanrovex.trackdrop.updates

import java.io.File
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * One release from the update channel: bytes and sha256 describe the APK at url.
 */
data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val url: String,
    val notes: String,
) {
    fun newerThan(code: Long): Boolean = versionCode > code

    /** Throws unless file has exactly bytes bytes and the SHA-256 in sha256 (hex, any case). */
    fun verifyFile(file: File) {
        check(file.isFile && file.length() == bytes) { "Update size does not match." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { DigestInputStream(it, digest).copyTo(OutputStream.nullOutputStream()) }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        check(hex.equals(sha256.trim(), ignoreCase = true)) { "Update hash does not match." }
    }
}
