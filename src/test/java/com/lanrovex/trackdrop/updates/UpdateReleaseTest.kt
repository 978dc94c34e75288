/*
 * Checks UpdateRelease's version comparison and file verification against a 70 000-byte file
 * written to a temporary folder. Its SHA-256 is computed here as uppercase hex. release()
 * announces version code 17 with that size and hash, and each case changes either the size, the
 * hash or the file.
 */
package com.lanrovex.trackdrop.updates

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateReleaseTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * A repeating pattern of byte values from 0 to 250 means a change to any single byte alters
     * the hash.
     */
    private val content = ByteArray(70_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02X".format(it) }

    private fun release(bytes: Long = content.size.toLong(), sha256: String = sha) =
        UpdateRelease("com.lanrovex.trackdrop", 17, "0.3.5-tv", bytes, sha256, "https://releases.example/17.apk", "")

    private fun apk(data: ByteArray = content): File = folder.newFile().apply { writeBytes(data) }

    @Test
    fun newerThanComparesVersionCodes() {
        assertTrue(release().newerThan(16))
        // An equal version code is not counted as newer.
        assertFalse(release().newerThan(17))
    }

    @Test
    fun verifyFileAcceptsTheAnnouncedSizeAndHash() {
        release().verifyFile(apk())
    }

    @Test
    fun verifyFileRefusesAWrongSizeOrHash() {
        // The hash still matches, but the announced size is one byte larger than the file.
        assertThrows(IllegalStateException::class.java) { release(bytes = content.size + 1L).verifyFile(apk()) }
        // The size stays the same and one byte changes, so only the hash check can reject this
        // file.
        val altered = content.copyOf().also { it[500] = (it[500] + 1).toByte() }
        assertThrows(IllegalStateException::class.java) { release().verifyFile(apk(altered)) }
    }
}
