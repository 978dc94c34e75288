package com.apple.android.music.playback

import android.net.Uri
import java.io.IOException
import java.io.RandomAccessFile

/**
 * A data source that caches the data it reads on local disk while downloading them.
 */
class CachingDataSource(
    private val cacheProvider: MediaAssetDownloadManager,
    upstream: UpstreamDataSource
) : DataSource {

    /**
     * Replaced by a BaseDataSource when a local URI is opened.
     */
    private var upstream: DataSource = upstream
    private var cached: Boolean = false
    private lateinit var dataSpec: DataSpec
    private var cacheTask: AssetDownloadState? = null
    private var cacheFile: RandomAccessFile? = null
    /**
     * Number of bytes delivered from the cache file. Used as the resume offset when reading
     * switches to upstream.
     */
    private var position: Long = 0

    @Throws(IOException::class)
    override fun open(spec: DataSpec): Long {
        val key = spec.key
        val isLocal = MediaUriUtils.isLocalUri(spec.uri)
        (spec.key)?.let {
            PlaybackCacheHolder.instance?.cacheStore?.release(it)
        }
        dataSpec = spec
        dataSpec.toString()
        // Only cache on disk if we need to.
        if (!isLocal) {
            // Caches only remote URIs with a non-empty key. A null or empty key reads straight
            // from upstream.
            cached = dataSpec.key?.isNotEmpty() ?: false
            if (cached) {
                // The task reads with a source of its own: it closes it when it ends, while this source may go on with upstream.
                cacheTask = cacheProvider.startDownload(UpstreamDataSource(), dataSpec)
                // Blocks until the download task has opened the gate (a task that already has returns at once).
                cacheTask!!.updateSignal.block()
                cacheTask!!.let {
                    // If the download was stopped (no cache file), reading bypasses the cache file and
                    // reopens upstream at position.
                    if (it.stopped) {
                        cached = false
                        position = dataSpec.position
                        dataSpec = DataSpec(dataSpec.uri, position, position, dataSpec.length, dataSpec.key, dataSpec.flags)
                        cacheFile?.close()
                        upstream.close()
                        return upstream.open(dataSpec)
                    }
                    cacheFile = RandomAccessFile(
                        PlaybackCacheHolder.instance?.cacheStore?.getFile(dataSpec.key!!), "r"
                    )
                    cacheFile?.seek(dataSpec.position)
                    position = dataSpec.position
                    val contentLength = it.contentLength
                    // Reports the remaining length from the requested position, and passes -1
                    // (unknown) through unchanged. For example, 5,000,000 minus 1,000,000 gives
                    // 4,000,000.
                    return if (contentLength != -1L) contentLength - dataSpec.position
                    else contentLength
                }

            } else {
                return upstream.open(dataSpec)
            }
        } else {
            cached = false
            upstream = BaseDataSource()
            return upstream.open(dataSpec)
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (cached) {
            // Waits while the download is running and no bytes beyond position are available. The gate is
            // closed before the state is read, so an update made after the check still opens it.
            cacheTask!!.updateSignal.close()
            var bytesToFetch = cacheTask!!.availableBytes
            while (!cacheTask!!.finished && !cacheTask!!.stopped && bytesToFetch - position <= 0) {
                cacheTask?.updateSignal?.let {
                    it.block()
                    it.close()
                }
                bytesToFetch = cacheTask!!.availableBytes
            }
            // A download error is rethrown before any more cached bytes are served.
            cacheTask!!.error?.let {
                throw it
            }
            // Once stopped, all later reads come from upstream starting at position, and setting
            // cached to false makes this switch happen only once.
            if (cacheTask!!.stopped) {
                cached = false
                dataSpec = DataSpec(dataSpec.uri, position, position, dataSpec.length, dataSpec.key, dataSpec.flags)
                cacheFile?.close()
                upstream.close()
                upstream.open(dataSpec)
                return upstream.read(buffer, offset, readLength)
            }

            // RandomAccessFile.read returns -1 at end of file, so position advances only on
            // positive counts.
            val bytesRead = cacheFile!!.read(buffer, offset, readLength)
            if (bytesRead > 0) {
                position += bytesRead.toLong()
            }
            return bytesRead
        } else {
            return upstream.read(buffer, offset, readLength)
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        // NOP
    }

    override fun getUri(): Uri? {
        return upstream.getUri()
    }

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> {
        return upstream.getResponseHeaders()
    }

    override fun isReady(): Boolean {
        return if (cached) {
            cacheTask?.let {
                !it.finished
            } ?: run {
                upstream.isReady()
            }
        } else upstream.isReady()
    }

    override fun close() {
        // dataSpec is lateinit, so calling close before open throws
        // UninitializedPropertyAccessException.
        val key = dataSpec.key
        // The download is cancelled only while still caching. After the switch to upstream, only
        // upstream is closed.
        if (cached) {
            cacheProvider.cancelDownload(dataSpec)
            cacheFile?.close()
        }
        upstream.close()
    }
}
