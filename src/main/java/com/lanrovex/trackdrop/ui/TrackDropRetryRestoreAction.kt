/*
 * A no-argument callback that calls RootViewModel.retryRestore() when invoked.
 */
package com.lanrovex.trackdrop.ui

internal class TrackDropRetryRestoreAction(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryRestore()
    }
}
