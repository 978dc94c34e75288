/*
 * Repeat setting of the playback state; OFF is its default there.
 */
package com.lanrovex.trackdrop.core.model

enum class RepeatMode { OFF, ONE, ALL }
