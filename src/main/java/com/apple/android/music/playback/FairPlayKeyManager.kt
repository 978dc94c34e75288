/*
 * Obtains FairPlay content keys through a native session controller. fetchCertificate reads the
 * certificate from the player's storage directory, or downloads and stores it. generateKeyResponse
 * wraps that certificate, has the controller build a session exchange request, sends it with
 * KeyRequest, and turns the response into a CacheEntry that is registered with the controller as a
 * session context. On failure, both public entry points blank the stored key server and
 * certificate URLs and can run the config holder's reload task before recursing once. retryCount,
 * shared by both methods, allows that recursion only while it is zero.
 */
package com.apple.android.music.playback

import android.util.Log
import com.apple.android.music.foothill.javanative.SVData
import com.apple.android.music.foothill.javanative.SVFootHillSessionCtrlJNI
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class FairPlayKeyManager : KeyProvider {
    /**
     * Native controller created with the manager. It builds the session exchange request from the
     * certificate and later takes the received key as a session context.
     */
    @JvmField
    val sessionController: SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr =
        SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr.instance()

    /**
     * Error listener holder. generateKeyResponse dereferences it with !! when reporting status
     * 3063 or 2002, or an empty key on a retry, so setListener must have been called before those
     * paths are reached.
     */
    @JvmField
    var listener: ListenerRef? = null

    /**
     * Zero means no retry is in progress; it is set to 1 before a recursive retry and reset to 0
     * after a success.
     */
    @JvmField
    var retryCount = 0

    init {
        sessionController.deallocate(false)
    }

    /**
     * Returns the certificate as Arrays.toString text of its bytes rather than decoded text; for
     * example, the bytes 1 and -2 give "[1, -2]". It returns null if a single retry also fails.
     */
    fun fetchCertificateString(context: MediaPlayerContext, url: String?): String? {
        val certBytes = fetchCertificate(context, url)
        if (certBytes == null) {
            val holder: PlaybackConfigHolder = context.getConfigHolder()
            // Blanks the stored key server and certificate URLs before a possible reload. The
            // retry below then reads keyCertUrl from the store config again.
            val storeConfig =
                holder.playbackConfiguration.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
            storeConfig.preferences.setKeyServerUrl("")
            storeConfig.preferences.setKeyCertUrl("")
            val impl =
                holder.playbackConfiguration.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
            // The reload task runs only when both the token and subscription flags are set.
            if (impl.tokenChanged && impl.subscriptionChanged) {
                holder.reloadTask.run()
            }
            // On the recursive call retryCount is already 1, so a second failure returns null
            // instead of recursing again.
            if (retryCount > 0) {
                return null
            }
            ++retryCount
            return fetchCertificateString(
                context,
                (context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl).getStoreConfig().keyCertUrl
            )
        }
        // A successful fetch clears the counter so that a later failure can retry again.
        retryCount = 0
        return certBytes.contentToString()
    }

    /**
     * Produces a CacheEntry holding the key and an expiry, or null. format and protocolType are
     * used only when passed on to the retry call.
     */
    fun generateKeyResponse(
        id: String,
        uri: String?,
        format: String?,
        version: String?,
        serverUri: String,
        protocolType: String,
        certUri: String?,
        context: MediaPlayerContext
    ): CacheEntry? {
        var cacheEntry: CacheEntry?
        if (sessionController != null) {
            val certBytes = fetchCertificate(context, certUri)
            // A missing or empty certificate ends with null without contacting the key server.
            if (certBytes != null && certBytes.isNotEmpty()) {
                val svDataPtr = SVData.SVDataPtr.create(certBytes, certBytes.size, true)
                val sessionExchange = sessionController.generateSessionExchange(id, svDataPtr, uri, version)
                if (sessionExchange != null && sessionExchange.get() != null) {
                    val request = sessionExchange.get().toBytes()

                    val hasOfflineKeys: Boolean =
                        (context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl).enabled
                    val keyRequest: KeyRequest =
                        KeyRequest(context, id, uri, request, serverUri)
                    keyRequest.execute()
                    val response: KeyResponse? = keyRequest.response
                    // Clearing subscriptionChanged here means the retry below, which needs both
                    // flags set, does not run for this response. The 2002 branch does the same
                    // with tokenChanged.
                    if (response != null && response.statusCode == "3063") {
                        (context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl).subscriptionChanged =
                            false
                        val errorListener: ErrorListener? = listener!!.reference.get() as ErrorListener?
                        if (errorListener != null) {
                            errorListener.onError(3063)
                        }
                        cacheEntry = null
                    } else if (response != null && response.statusCode == "2002") {
                        (context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl).tokenChanged =
                            false
                        val errorListener: ErrorListener? = listener!!.reference.get() as ErrorListener?
                        if (errorListener != null) {
                            errorListener.onError(2002)
                        }
                        cacheEntry = null
                    } else {
                        // Any other status is read as a key response.
                        val fairPlayKey: String = response!!.keyValue
                        // Convert duration to milliseconds
                        val offlineExpiry: Long = response.durationSeconds * 1000L + System.currentTimeMillis()
                        cacheEntry = CacheEntry(fairPlayKey, false, offlineExpiry)
                        // An empty key received during the retry pass is reported to the listener
                        // as 1000002.
                        if (retryCount > 0 && fairPlayKey.isEmpty()) {
                            val errorListener: ErrorListener? = listener!!.reference.get() as ErrorListener?
                            if (errorListener != null) {
                                errorListener.onError(1000002)
                            }
                        }
                    }
                    // A non-empty key resets retryCount and is handed to the controller. A zero
                    // result from generateSessionContext gives null; any other result returns a
                    // new entry with the same key and the sizeLimit value, which holds the expiry
                    // set above.
                    if (cacheEntry != null && !cacheEntry.cacheKey.isNullOrEmpty()) {
                        retryCount = 0
                        if (sessionController.generateSessionContext(id, cacheEntry.cacheKey) != 0L) {
                            return CacheEntry(cacheEntry.cacheKey, false, cacheEntry.sizeLimit)
                        }
                        return null
                    }
                    // Retries only on the first pass, and only when both the token and
                    // subscription flags are still set.
                    if (retryCount <= 0) {
                        val storeConfig =
                            context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
                        if (storeConfig.tokenChanged && storeConfig.subscriptionChanged) {
                            ++retryCount
                            val holder: PlaybackConfigHolder = context.getConfigHolder()
                            val holderConfig =
                                holder.playbackConfiguration.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
                            holderConfig.preferences.setKeyServerUrl("")
                            holderConfig.preferences.setKeyCertUrl("")
                            val impl =
                                holder.playbackConfiguration.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
                            if (impl.tokenChanged && impl.subscriptionChanged) {
                                holder.reloadTask.run()
                            }
                            // The retry uses the store config's keyServerUrl in place of
                            // serverUri. With retryCount now 1, a second failure falls through to
                            // null.
                            return generateKeyResponse(
                                id,
                                uri,
                                format,
                                version,
                                (context.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl).getStoreConfig().keyServerUrl,
                                protocolType,
                                certUri,
                                context
                            )
                        }
                    }
                }
            }
        }
        return null
    }

    fun setListener(ref: ListenerRef?) {
        listener = ref
    }

    companion object {
        @JvmField
        var instance: FairPlayKeyManager? = null

        /**
         * The null check and the creation both happen inside the lock on KeyProvider's class
         * object, so concurrent first calls build a single instance.
         */
        @JvmStatic
        fun getInstance(): KeyProvider {
            synchronized(KeyProvider::class.java) {
                if (instance == null) {
                    instance = FairPlayKeyManager()
                }
            }
            return instance!!
        }

        /**
         * Reads the FairPlay certificate from local storage, or downloads and stores it when missing or unreadable.
         */
        @JvmStatic
        fun fetchCertificate(context: MediaPlayerContext, url: String?): ByteArray? {
            // The stored copy is fps-prod.crt in the player's storage directory, the same file
            // that the download below replaces.
            val cert = File(context.getStorageDirectory(), "fps-prod.crt")
            var certBytes: ByteArray? = null
            if (cert.exists()) {
                // The buffer is sized from the file length and filled by one read call. If opening
                // or reading throws, certBytes stays null and the code falls through to the
                // download.
                val len = cert.length().toInt()
                val buffer = ByteArray(len)
                var fileInputStream: FileInputStream? = null
                var bufferedInputStream: BufferedInputStream? = null
                try {
                    fileInputStream = FileInputStream(cert)
                    bufferedInputStream = BufferedInputStream(fileInputStream)
                    bufferedInputStream.read(buffer, 0, len)
                    certBytes = buffer
                } catch (e: FileNotFoundException) {
                    Log.getStackTraceString(e)
                } catch (e: IOException) {
                    Log.getStackTraceString(e)
                } finally {
                    try {
                        fileInputStream?.close()
                        bufferedInputStream?.close()
                    } catch (e: IOException) {
                        Log.getStackTraceString(e)
                        e.printStackTrace()
                    }
                }
            }
            if (certBytes != null) {
                return certBytes
            }
            var downloaded: ByteArray? = null
            var conn: HttpsURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpsURLConnection
                conn.setRequestMethod("GET")
                conn.useCaches = false

                // Request headers carry the accept language, user agent and storefront id taken
                // from the player context.
                conn.addRequestProperty("Accept", "*/*")
                conn.addRequestProperty("Accept-Encoding", "deflate, gzip")
                conn.addRequestProperty("Accept-Language", context.getAcceptLanguage())
                conn.addRequestProperty("User-Agent", context.getUserAgent())
                conn.addRequestProperty("X-Apple-Store-Front", context.getStoreFrontId())
                conn.connect()

                val responseCode = conn.responseCode
                // Only a 200 response yields bytes. The loop keeps reading until contentLength
                // bytes have arrived, because one read can return fewer; for example, 4096 bytes
                // may arrive as 1500 and then 2596. A zero or unknown length leaves the result
                // null.
                if (responseCode == 200) {
                    val length = conn.contentLength
                    certBytes = if (length > 0) ByteArray(length) else null
                    val bis = BufferedInputStream(conn.inputStream)
                    var readBytes = 0
                    while (readBytes < length) {
                        readBytes += bis.read(certBytes, readBytes, length - readBytes)
                    }
                    bis.close()
                }
                downloaded = certBytes
            } catch (e: MalformedURLException) {
                Log.getStackTraceString(e)
            } catch (e: ProtocolException) {
                Log.getStackTraceString(e)
            } catch (e: IOException) {
                Log.getStackTraceString(e)
            } finally {
                conn?.disconnect()
            }
            // A downloaded certificate replaces any existing file. Write exceptions are caught,
            // and the downloaded bytes are returned either way.
            if (downloaded != null) {
                val certFile = File(context.getStorageDirectory(), "fps-prod.crt")
                if (certFile.exists()) {
                    certFile.delete()
                }
                try {
                    FileOutputStream(certFile, false).use { fos -> fos.write(downloaded) }
                } catch (e: FileNotFoundException) {
                    Log.getStackTraceString(e)
                } catch (e: IOException) {
                    Log.getStackTraceString(e)
                }
            }
            return downloaded
        }
    }
}
