/*
 * Resolves a playable stream for one asset id. requestAsset builds and runs an AssetUrlRequest,
 * then turns the first returned asset entry into a StreamInfo, and stores the key server and
 * certificate URLs in the store configuration when both are present. Failures go to a weakly held
 * ErrorListener through onFailure and onFailureType, and each of these first clears the in-flight
 * flag. Construction registers a ListenerRef that wraps this instance as the FairPlayKeyManager
 * singleton's listener.
 */
package com.apple.android.music.playback

import android.net.Uri
import android.util.Log
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.player.MediaPlayerContext
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AssetRequester(
        val playerContext: MediaPlayerContext,
        errorListener: ErrorListener?
) : StateController, ErrorListener {
    /**
     * Weakly held: once the listener is collected, or the controller's release clears it, failures
     * are dropped silently.
     */
    @JvmField var callback: WeakReference<ErrorListener?>? = WeakReference(errorListener)

    private val responseHandler: ListenerRef
    private val assetRequestInFlight: AtomicBoolean

    init {
        // Built in init because it wraps this; the key manager is given this wrapper rather than
        // the requester itself.
        responseHandler = ListenerRef(this)
        (FairPlayKeyManager.getInstance() as FairPlayKeyManager).setListener(responseHandler)
        assetRequestInFlight = AtomicBoolean(false)
    }

    /**
     * Returns null when there is no response, when the asset list is missing or empty, or when
     * there is a non-empty failure type. The whole outcome is read from request.error, which
     * carries both the failure fields and the asset list.
     */
    fun requestAsset(assetId: Long, storeId: String?): StreamInfo? {
        val forceLease = true

        var assetResponse: StreamInfo? = null

        String.format("requestAsset: id = %d, forceLease = %b", assetId, forceLease)


        val request = AssetUrlRequest(playerContext, storeId)
        val builder = Uri.parse("https://amp-api.music.apple.com/v1/play/assets/").buildUpon()
        // The request's encoded query goes in first because encodedQuery replaces the whole query.
        // The two HLS parameters are then appended after it.
        builder.encodedQuery(request.encodedQuery)
        builder.appendQueryParameter("hlsEncryption", "CBC")
        builder.appendQueryParameter("hlsProfile", "enhancedHls")

        try {
            // request.error is read as soon as execute returns, so the response has to be stored
            // on the request by that point.
            request.execute(
                    builder.build(),
                    AssetResponseCallback(request)
            )
        } catch (exception: Exception) {
            Log.getStackTraceString(exception)
            // Any exception thrown while executing becomes failure type 1000002. It then takes the
            // failure branch below and reaches onFailureType with code 1000002.
            request.error = ErrorResponse(
                    1000002.toString(),
                    exception.message,
                    null
            )
        }

        val error = request.error
        if (error != null) {
            val failureType = error.failureType
            // A non-empty failure type wins even when assets are also present.
            if (failureType != null && failureType.isNotEmpty()) {
                val failureMessage = error.failureMessage
                String.format("ERROR requestAsset: id = %d failureType = %s", assetId, failureType)
                var failureCode = 0
                try {
                    // A non-numeric failure type leaves the code at 0; for example "abc" reports
                    // onFailureType(0, message).
                    failureCode = Integer.valueOf(failureType)
                } catch (e: NumberFormatException) {
                }

                this.onFailureType(failureCode, failureMessage)
                return null
            }

            val assetInfoList = error.assets

            if (assetInfoList != null && !assetInfoList.isEmpty()) {
                // Only the first asset entry is used; any further entries are ignored.
                val info = assetInfoList[0]
                val keyServerUrl = info.keyServerUrl
                val keyCertUrl = info.keyCertUrl

                // Both key URLs must be non-empty for this branch. If either is missing, the
                // StreamInfo is built with different last two constructor arguments and gets only
                // the url.
                if (keyCertUrl != null && keyCertUrl.isNotEmpty() && keyServerUrl != null && keyServerUrl.isNotEmpty()) {
                    assetResponse =
                            StreamInfo(assetId, assetId, "", 3, 7, 8)
                    assetResponse!!.url = info.url
                    assetResponse!!.keyCertUrl = keyCertUrl
                    assetResponse!!.keyServerUrl = keyServerUrl
                    // Skipped when the player context has no store configuration; the cast
                    // requires it to be a PlaybackStoreConfigurationImpl.
                    if (playerContext.playbackStoreConfiguration != null) {
                        val storeConfig = playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl
                        storeConfig.preferences.setKeyServerUrl(keyServerUrl)
                        storeConfig.preferences.setKeyCertUrl(keyCertUrl)
                    }
                } else {
                    assetResponse = StreamInfo(assetId, assetId, "", 3, 1, 1)
                    assetResponse!!.url = info.url
                }
            } else {
                String.format("ERROR requestAsset: id = %d EMPTY ASSETS", assetId)
            }
        } else {
            String.format("ERROR requestAsset: id = %d NULL RESPONSE", assetId)
        }

        return assetResponse
    }

    /**
     * If the weak reference is null or already collected, the failure is dropped once the flag has
     * been cleared.
     */
    override fun onFailure(errorCode: Int) {
        assetRequestInFlight.set(false)
        callback?.get()?.onFailure(errorCode)
    }

    override fun onFailureType(errorCode: Int, url: String?) {
        assetRequestInFlight.set(false)
        callback?.get()?.onFailureType(errorCode, url)
    }
}
