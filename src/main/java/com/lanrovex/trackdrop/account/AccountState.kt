/*
 * Enumerates the account lifecycle states: restoring, signed out, terms pending, signed in with a
 * profile, or an error with a message.
 */
package com.lanrovex.trackdrop.account

import com.lanrovex.trackdrop.core.model.TrackDropProfile

sealed interface AccountState {
    data object Restoring : AccountState
    data object SignedOut : AccountState
    data object TermsRequired : AccountState
    data class SignedIn(val profile: TrackDropProfile) : AccountState
    data class Error(val message: String) : AccountState
}
