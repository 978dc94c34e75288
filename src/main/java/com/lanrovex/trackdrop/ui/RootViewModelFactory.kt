/*
 * Supplies a RootViewModel, built from the shared AppContainer, to the ViewModelProvider.
 */
package com.lanrovex.trackdrop.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanrovex.trackdrop.AppContainer

class RootViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so each call returns a new RootViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RootViewModel(container) as T
}
