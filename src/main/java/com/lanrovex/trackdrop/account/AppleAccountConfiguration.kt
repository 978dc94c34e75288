/*
 * Holds a service ID and redirect URI, and is ready only when both are non-blank.
 */
package com.lanrovex.trackdrop.account

data class AppleAccountConfiguration(
    val serviceId: String = "",
    val redirectUri: String = "",
) {
    val isReady: Boolean
        get() = serviceId.isNotBlank() && redirectUri.isNotBlank()
}
