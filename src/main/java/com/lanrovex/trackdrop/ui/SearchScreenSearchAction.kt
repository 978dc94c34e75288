/*
 * A no-argument callback that calls SearchViewModel.search() each time it is invoked.
 */
package com.lanrovex.trackdrop.ui

internal class SearchScreenSearchAction(
    private val viewModel: SearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.search()
    }
}
