/*
 * Wraps HomeViewModel.next() as a no-argument callback for the mini player.
 */
package com.lanrovex.trackdrop.ui

private class MiniPlayerNextAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
