package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates [list] so that the item at [targetIndex] is scrolled into view.
 */
private suspend fun scrollCollectionPagesToItem(list: LazyListState, targetIndex: Int) {
    // Suspends until the animation ends; cancelling the calling coroutine stops it midway.
    list.animateScrollToItem(
        index = targetIndex,
    )
}
