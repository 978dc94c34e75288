/*
 * Exposes the account repository's state to the UI, starts a restore in viewModelScope as soon as
 * the view model is created, and forwards terms acceptance and restore retries to that same
 * repository.
 */
package com.lanrovex.trackdrop.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RootViewModel(
    private val container: AppContainer
) : ViewModel() {
    val accountState: StateFlow<AccountState> = container.accountRepository.state

    init {
        viewModelScope.launch { container.accountRepository.restore() }
    }

    fun acceptTerms() = container.accountRepository.acceptTerms()

    /**
     * Launches another restore without cancelling any restore already running.
     */
    fun retryRestore() {
        viewModelScope.launch { container.accountRepository.restore() }
    }
}
