package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import org.json.JSONObject

@Composable
fun TvSocialFeed(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // Remembered state survives recomposition but starts over when the feed leaves composition and
    // returns.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the first load runs once when the feed enters composition and is not
    // repeated on recomposition; later loads come only from Refresh.
    LaunchedEffect(Unit) {
        tvSocialFeedLoad(container, loading, status, cursor, rows)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Around TrackDrop", color = trackDropYellow, fontSize = 28.sp)
        Text("Public music activity. Reactions, posting and private conversations require your TrackDrop account.")
        TvAction("Refresh", onClick = { tvSocialFeedLambda254(scope, loading, container, status, cursor, rows) })
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The message card appears only while status is non-null.
        status.value?.let { MessageCard(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            tvSocialFeedLambda266(rows, cursor, scope, container, loading, status, this)
        }
    }
}

private fun rowsValue(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun cursorValue(state: MutableState<String?>): String? = state.value

private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes composables that read loading, such as the progress bar, recompose.
 */
private fun setLoadingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun statusValue(state: MutableState<String?>): String? = state.value
