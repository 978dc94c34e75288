/*
 * A data source that reads originalUri as requested but sends any other URI to redirectUri,
 * keeping the request's positions, length, key and flags. Each open creates a fresh
 * BaseDataSource, and read, close and isEndOfInput all go to it.
 */
package com.apple.android.music.playback

import android.net.Uri
import java.io.IOException

class RedirectingDataSource(private val originalUri: String, private val redirectUri: String?) : DataSource {

    private var dataSpec: DataSpec? = null
    private var upstream = BaseDataSource()

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec?): Long {
        dataSpec?.let {
            val dataSpecUri = it.uri.toString()
            // The URIs are compared as strings, so an equivalent URI written differently counts as
            // different and is redirected.
            if (originalUri == dataSpecUri) {
                this.dataSpec = it
            } else {
                if (redirectUri != null) {
                    this.dataSpec = DataSpec(Uri.parse(redirectUri), it.absoluteStreamPosition, it.position, it.length, it.key, it.flags)
                } else {
                    this.dataSpec = it
                }
            }
            upstream = BaseDataSource()
            return upstream.open(this.dataSpec!!)
        } ?: throw(IOException("DataSpec is null when opening"))
    }

    override fun addTransferListener(transferListener: TransferListener?) {
    }

    override fun getUri(): Uri? {
        return dataSpec?.uri
    }

    @Throws(IOException::class)
    override fun close() {
        // Calling close before any open throws, because only open sets dataSpec.
        dataSpec?.let {
            upstream.close()
        } ?: throw(IOException("DataSpec is null when close"))
    }

    override fun read(buffer: ByteArray?, offset: Int, length: Int): Int {
        return upstream.read(buffer, offset, length)
    }

    override fun isEndOfInput(): Boolean {
        return upstream.isEndOfInput
    }
}
