/*
 * Stages an app update can pass through, including download and error.
 */
package com.lanrovex.trackdrop.updates

enum class UpdateStatus { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, ERROR }
