/*
 * Holds the radio gallery's stations, a loading flag that starts true, and optional error text.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicCollection

internal data class RadioGalleryState(val stations: List<AppleMusicCollection> = emptyList(),
    val loading: Boolean = true, val error: String? = null)
