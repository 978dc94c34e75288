/*
 * A no-argument callback that passes each call to the view model's previous().
 */
package com.lanrovex.trackdrop.ui

private class PreviousAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.previous()
}
