/*
 * Carries device-code pairing data: both codes, verification and completion URIs, plus expiry and
 * interval in seconds.
 */
package com.lanrovex.trackdrop.account

data class TvAccountPairing(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val completeUri: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int,
)
