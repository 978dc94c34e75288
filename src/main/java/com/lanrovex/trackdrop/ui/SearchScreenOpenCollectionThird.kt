/*
 * A callback that passes the selected collection to SearchViewModel.openCollection. It does the
 * same as the First and Second variants.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicCollection

internal class SearchScreenOpenCollectionThird(
    private val viewModel: SearchViewModel,
) : (AppleMusicCollection) -> Unit {
    override fun invoke(collection: AppleMusicCollection) {
        viewModel.openCollection(collection)
    }
}
