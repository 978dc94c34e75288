/*
 * A no-argument callback that passes each call to the view model's togglePlayback().
 */
package com.lanrovex.trackdrop.ui

private class TogglePlaybackAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.togglePlayback()
}
