/*
 * Wraps HomeViewModel.togglePlayback() as a no-argument callback for the now-playing sheet.
 */
package com.lanrovex.trackdrop.ui

private class NowPlayingSheetTogglePlaybackAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayback()
    }
}
