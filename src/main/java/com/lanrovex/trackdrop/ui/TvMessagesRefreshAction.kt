/*
 * Packages a refreshTvMessages call as a suspend function object that takes a CoroutineScope, so
 * the message refresh can be stored and launched as a value.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class TvMessagesRefreshAction(
    private val signedIn: Boolean,
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val selected: MutableState<String?>,
    private val conversations: MutableState<List<JSONObject>>,
    private val messages: MutableState<List<JSONObject>>,
    private val status: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored. signedIn is fixed when the object is constructed, so a change in
     * sign-in state needs a new instance.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        refreshTvMessages(
            signedIn,
            container,
            loading,
            selected,
            conversations,
            messages,
            status,
        )
    }
}
