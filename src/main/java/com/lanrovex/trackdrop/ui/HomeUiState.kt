/*
 * Immutable home screen state; defaults mean loading with availability unknown, the charts title,
 * no songs or rails, nothing from cache and no message.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.applemusic.AppleMusicAvailability
import com.lanrovex.trackdrop.core.model.AppleMusicRecommendationRail
import com.lanrovex.trackdrop.core.model.AppleMusicSong

data class HomeUiState(
  val loading: Boolean = true,
  val availability: AppleMusicAvailability? = null,
  val title: String = "Apple Music Charts",
  val songs: List<AppleMusicSong> = emptyList(),
  val recommendationRails: List<AppleMusicRecommendationRail> = emptyList(),
  val fromCache: Boolean = false,
  val message: String? = null,
)
