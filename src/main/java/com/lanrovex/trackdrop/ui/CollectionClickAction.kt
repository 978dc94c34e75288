/*
 * Wraps a collection with its click handler, so invoking this object calls the handler with that
 * collection.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicCollection

// click callback bound to one collection
private class CollectionClickAction(
    private val onClick: (AppleMusicCollection) -> Unit,
    private val collection: AppleMusicCollection,
) : () -> Unit {
    override fun invoke() = onClick(collection)
}
