package com.apple.android.music.playback

import android.os.Process
import android.os.StatFs
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Encapsulation of a file download operation, designed to be run on a specific thread separately
 * from the client main thread.
 *
 * @property downloadState State values that can be checked by the client for the status of the download task.
 * @property dataSource The data source from which the file data is sourced.
 * @property dataSpec The specification of the file to download.
 * @property downloadManager The manager that owns this task.
 */
class MediaAssetDownloadTask(private val downloadState: AssetDownloadState,
                             private val dataSource: DataSource,
                             private val dataSpec: DataSpec,
                             private val downloadManager: AssetDownloadManager) : Runnable {
    companion object {
        /**
         * Close a data source at the end of a download operation, even if the transfer was canceled.
         *
         * @param source The data source to be closed.
         */
        private fun closeSource(source: DataSource?) {
            try {
                source?.close()
            } catch (e: IOException) {
                // ignore
            }
        }

        /**
         * Close a file at the end of a download operation, even if the transfer was canceled.
         *
         * @param file The file to be closed.
         */
        private fun closeFile(file: RandomAccessFile?) {
            try {
                file?.close()
            } catch (e: IOException) {
                // ignore
            }
        }

        /**
         * Opens a range request starting at the current length of [file] and moves the file
         * pointer to that position.
         *
         * @param dataSource The [DataSource] used to read the data
         * @param dataSpec The [DataSpec] specifying the media resource to connect to
         * @param file The media resource to pass request data to
         * @param state The state of this download - the success or failure of it in the end
         * @return The length reported by the data source for the requested range
         */
        private fun openRangeRequest(dataSource: DataSource, dataSpec: DataSpec,
                                     file: RandomAccessFile, state: AssetDownloadState): Long {
            // the range starts at the on-disk length
            val contentLength: Long = file.length()

            // make new DataSpec
            val rangeDataSpec = DataSpec(
                    dataSpec.uri,
                    contentLength,
                    contentLength,
                    -1L,
                    dataSpec.key,
                    0)

            // open range request
            val resultLength = dataSource.open(rangeDataSpec)
            // The total is the bytes already on disk plus the length the source reports for the
            // rest, e.g. 400000 on disk and 600000 remaining gives 1000000.
            state.contentLength = if (resultLength == -1L) -1L else contentLength + resultLength
            state.updateSignal.open()

            // Bytes already on disk count as downloaded, so progress resumes from the existing
            // file instead of from zero.
            if (contentLength > 0) {
                state.bytesDownloaded += contentLength
                state.updateSignal.open()
            }
            // Writes continue after the existing bytes, which matches the range start offset.
            file.seek(contentLength)
            return resultLength
        }
    }

    override fun run() {
        // Lower the thread priority for the download.
        Process.setThreadPriority(9)

        // Check for null file keys
        val cacheKey: String? = dataSpec.key
        // Without a cache key the task returns without marking the state stopped or finished, and
        // it does not signal waiters.
        if (cacheKey == null) {
            return
        }

        // Create the destination for the file to be downloaded
        val destinationFile = PlaybackCacheHolder
                .instance
                ?.cacheStore
                ?.fileFor(cacheKey)
                ?: run {
                    // If no cache store or file is available, the state is marked stopped and
                    // waiters are signalled before returning.
                    downloadState.stopped = true
                    downloadState.updateSignal.open()
                    return
                }

        // Make sure the destination directory is writable
        val cacheDirectory = destinationFile.parentFile
        // The directory must already exist and be writable, because nothing here creates it.
        if (cacheDirectory == null || !cacheDirectory.canWrite()) {
            downloadState.stopped = true
            downloadState.updateSignal.open()
            return
        }

        // output stays null until the file opens, so the finally block closes only what was
        // opened.
        var output: RandomAccessFile? = null

        try {
            (downloadManager as MediaAssetDownloadManager).downloadTracker.onDownloadStarted(dataSpec.uri)

            // Open the destination file and begin a range request at the end of the file.
            output = RandomAccessFile(destinationFile, "rwd")
            val pendingBytes = openRangeRequest(dataSource, dataSpec, output, downloadState)

            // Report the pending byte count to the download tracker.
            (downloadManager as MediaAssetDownloadManager).downloadTracker.onDownloadProgress(dataSpec.uri, pendingBytes)

            // Check whether we already finished downloading this range
            if (pendingBytes == 0L) {
                // Manually set the bytes downloaded to the file length and set download success.
                downloadState.contentLength = output.length()
                downloadState.updateSignal.open()
                downloadState.bytesDownloaded = output.length()
                downloadState.updateSignal.open()
                if (downloadState.contentLength == -1L) {
                    downloadState.contentLength = downloadState.bytesDownloaded
                }
                // The task completes here without reading from the source, and removeDownload
                // clears the manager's entries for this key.
                downloadState.finished = true
                downloadState.updateSignal.open()
                downloadManager.removeDownload(dataSpec)
                return
            }

            // Make sure there is sufficient room in destination directory
            if (pendingBytes > 0) {
                // Space is checked only when the remaining length is known. Free space must exceed
                // the pending bytes: 5 MB free with 5 MB pending stops the download.
                val freeBytes = StatFs(destinationFile.parent).availableBytes
                if (freeBytes <= pendingBytes) {
                    val manager = downloadManager as MediaAssetDownloadManager
                    manager.downloadTracker.removeDownloadRecord(dataSpec.uri)
                    // Entries are removed directly instead of through removeDownload, so
                    // onDownloadComplete is not reported for a stopped download.
                    synchronized(manager) {
                        manager.futuresByKey.remove(cacheKey)
                        manager.statesByKey.remove(cacheKey)
                    }
                    downloadState.stopped = true
                    downloadState.updateSignal.open()
                    return
                }
            }

            // Start downloading.
            val buffer = ByteArray(128 * 1024)

            // Counts bytes read across all buffer fills and is passed to the tracker after each
            // read.
            var bytesPending: Long = 0

            // Write data from dataSource to output until the end of the stream.
            while (true) {
                // The inner loop fills one 128 KiB buffer starting at offset bytesRead. Once it is
                // full, the outer loop begins again at offset 0 and reuses the buffer. Each chunk
                // is written as soon as it is read.
                var bytesRead = 0
                do {
                    // Interruption is checked both before and after each read, so cancel(true)
                    // from the manager stops the task within one read.
                    if (Thread.interrupted()) {
                        // Stop simply returns if this task is unceremoniously interrupted by calling thread
                        val manager = downloadManager as MediaAssetDownloadManager
                        manager.downloadTracker.removeDownloadRecord(dataSpec.uri)
                        synchronized(manager) {
                            manager.futuresByKey.remove(cacheKey)
                            manager.statesByKey.remove(cacheKey)
                        }
                        downloadState.stopped = true
                        downloadState.updateSignal.open()
                        return
                    }

                    val read = dataSource.read(buffer, bytesRead, buffer.size - bytesRead)
                    // -1 marks the end of the stream. The bookkeeping is removed before the state
                    // is marked finished.
                    if (read == -1) {
                        // End of stream
                        downloadManager.removeDownload(dataSpec)
                        // Manually set bytes downloaded to the file length
                        if (downloadState.contentLength == -1L) {
                            // When no total length was known, the final total becomes the count of
                            // bytes downloaded.
                            downloadState.contentLength = downloadState.bytesDownloaded
                        }

                        // Inform listeners that download is complete
                        downloadState.finished = true
                        downloadState.updateSignal.open()
                        return
                    }

                    bytesPending += read
                    (downloadManager as MediaAssetDownloadManager).downloadTracker.setPendingBytes(dataSpec.uri, bytesPending)

                    if (Thread.interrupted()) {
                        // Stop simply returns if this task is unceremoniously interrupted by calling thread
                        val manager = downloadManager as MediaAssetDownloadManager
                        manager.downloadTracker.removeDownloadRecord(dataSpec.uri)
                        synchronized(manager) {
                            manager.futuresByKey.remove(cacheKey)
                            manager.statesByKey.remove(cacheKey)
                        }
                        downloadState.stopped = true
                        downloadState.updateSignal.open()
                        return
                    }

                    // Update state
                    if (read > 0) {
                        // A zero-byte read writes nothing and the loop reads again.
                        output.write(buffer, bytesRead, read)
                        downloadState.bytesDownloaded += read.toLong()
                        downloadState.updateSignal.open()
                    }
                    bytesRead += read
                } while (bytesRead < buffer.size)
            }
        } catch (exception: IOException) {
            // An I/O failure finishes the task with the exception stored in error instead of
            // marking it stopped, and the tracker is not told.
            val manager = downloadManager as MediaAssetDownloadManager
            synchronized(manager) {
                manager.futuresByKey.remove(cacheKey)
                manager.statesByKey.remove(cacheKey)
            }
            downloadState.error = exception
            downloadState.finished = true
            downloadState.updateSignal.open()
        } finally {
            // The file and the source are closed on every exit path, including the early returns
            // inside the try.
            closeFile(output)
            closeSource(dataSource)
        }
    }
}
