package com.apple.android.music.playback

/**
 * The background task of a ConfigInfoRequestManager.
 */
class ConfigRequestTask(private val manager: ConfigInfoRequestManager) : Runnable {
    override fun run() = ConfigInfoRequestManager.fetchRemoteConfig(manager)
}
