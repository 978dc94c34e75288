/*
 * Click handler that stores the JSON row's "id" as the current selection, or an empty string when
 * the row has none.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TvMessageSelectAction(
    private val row: JSONObject,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = row.optString("id")
    }
}
