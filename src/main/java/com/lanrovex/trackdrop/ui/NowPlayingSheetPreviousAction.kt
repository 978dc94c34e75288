/*
 * Wraps HomeViewModel.previous() as a no-argument callback for the now-playing sheet.
 */
package com.lanrovex.trackdrop.ui

private class NowPlayingSheetPreviousAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
