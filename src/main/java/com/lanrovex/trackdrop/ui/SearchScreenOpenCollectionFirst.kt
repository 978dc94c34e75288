package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicCollection

/**
 * A callback that passes the selected collection to SearchViewModel.openCollection. It does the
 * same as the Second and Third variants.
 */
internal class SearchScreenOpenCollectionFirst(
    private val viewModel: SearchViewModel,
) : (AppleMusicCollection) -> Unit {
    override fun invoke(collection: AppleMusicCollection) {
        viewModel.openCollection(collection)
    }
}
