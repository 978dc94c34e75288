/*
 * Wraps HomeViewModel.next() as a no-argument callback for the now-playing sheet.
 */
package com.lanrovex.trackdrop.ui

private class NowPlayingSheetNextAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
