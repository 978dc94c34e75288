/*
 * Handles the response to a radio stream asset request. It decompresses gzip bodies, parses the
 * first asset, and attaches that asset's stream URL, plus any key-server and certificate URLs, to
 * the FairPlayRadioMediaItem as an HLS stream request. A missing asset or URL is reported through
 * the fetcher's notifyError. An enabled queue state, or a parser without a FairPlayRadioMediaItem,
 * ends the call without reporting anything.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.model.FairPlayRadioMediaItem
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

class RadioStreamAssetCallback(
        private val fetcher: StationTracksLoader
) : RequestCallback {

    @Throws(IOException::class)
    override fun onResponse(inputStream: InputStream, connection: HttpsURLConnection) {
        val queueState = fetcher.getConfiguration()?.getCurrentQueueState()
        // The !! throws NullPointerException when the fetcher has no configuration or no queue
        // state.
        if (queueState?.isEnabled()!!) {
            DebugLog.getTag()
            return
        }

        val stream = if (connection.getContentEncoding() == "gzip") GZIPInputStream(inputStream)
            else inputStream

        // use closes the stream, and with it the wrapped input, on every exit, including the early
        // returns.
        stream.use {
            val responseHandler = AssetJsonParser.parse(it)
            val assets = responseHandler.getAssets()
            val asset = assets?.firstOrNull() as RadioStreamAssetRSP?
            if (asset == null) {
                DebugLog.getTag()
                fetcher.notifyError(IOException("Failed to parse radio stream asset"))
                return
            }
            val streamUrl = asset.getUrl()
            if (streamUrl == null) {
                DebugLog.getTag()
                fetcher.notifyError(IOException("Radio stream asset has no URL"))
                return
            }

            val parser = fetcher.getParser()
            val mediaItem = parser?.getMediaItem()
            val radioMediaItem = mediaItem as? FairPlayRadioMediaItem
            if (radioMediaItem == null) {
                DebugLog.getTag()
                return
            }

            val streamRequest = RadioStreamRequest()
            streamRequest.setStreamUrl(streamUrl)
            asset.getKeyServerUrl()?.let { streamRequest.put(FairPlayRadioMediaItem.KEY_SERVER_URL, it) }
            asset.getCertUrl()?.let { streamRequest.put(FairPlayRadioMediaItem.KEY_CERT_URL, it) }
            radioMediaItem.putHlsStream(streamRequest)
            DebugLog.getTag()
        }
    }

    override fun onError(requestError: RequestError) {
        DebugLog.getTag()
        fetcher.notifyError(IOException("Radio stream asset request failed: ${requestError.message}"))
    }
}
