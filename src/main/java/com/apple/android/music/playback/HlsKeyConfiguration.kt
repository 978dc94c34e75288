package com.apple.android.music.playback

/**
 * Data class to hold configuration information for the HLS server.
 *
 * @param keyServerProtocolType HLS key server protocol being used.
 * @param prefetchKeyUri Fixed URI for pre-fetching keys.
 * @param keyServerUrl HLS key server URL.
 * @param keyCertUrl URL for decryption key server certificate.
 */
data class HlsKeyConfiguration(val keyServerProtocolType: String = "standard",
                               val prefetchKeyUri: String = "",
                               val keyServerUrl: String = "",
                               val keyCertUrl: String = "",
                               val deviceInfo: String = "",
                               val clientGuid: String = "") {
    /**
     * Both the key server URL and the certificate URL must be non-empty; prefetchKeyUri and the
     * protocol type are not checked.
     */
    fun isKeyConfigured(): Boolean = keyServerUrl.isNotEmpty() && keyCertUrl.isNotEmpty()

    /**
     * The store's form: key server and certificate URLs (null taken as empty) and a protocol code,
     * which is not kept: the protocol type stays "standard".
     */
    constructor(keyServerUrl: String?, keyCertUrl: String?, protocolCode: Int) :
            this(keyServerUrl = keyServerUrl ?: "", keyCertUrl = keyCertUrl ?: "")
}
