/*
 * Immutable snapshot of app-update progress, with defaults for an idle state before any check.
 */
package com.lanrovex.trackdrop.updates

data class AppUpdateState(
    val status: UpdateStatus = UpdateStatus.IDLE,
    val release: UpdateRelease? = null,
    val received: Long = 0L,
    val message: String = "Automatic checks run once daily when TrackDrop opens.",
    val automatic: Boolean = true,
)
