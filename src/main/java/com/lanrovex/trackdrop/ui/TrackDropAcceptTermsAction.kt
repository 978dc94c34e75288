/*
 * A no-argument callback that calls RootViewModel.acceptTerms() when invoked.
 */
package com.lanrovex.trackdrop.ui

internal class TrackDropAcceptTermsAction(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptTerms()
    }
}
