/*
 * Smoothly scrolls a saved-groups lazy list until the item at the given index is in view.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollSavedGroupsToItem(list: LazyListState, index: Int) {
    // Suspends until the animated scroll ends, so it must be called from a coroutine.
    list.animateScrollToItem(index)
}
