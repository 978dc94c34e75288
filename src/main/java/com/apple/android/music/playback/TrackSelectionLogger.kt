/*
 * Walks the selector's current mapped track info one renderer at a time and builds text describing
 * each track group. For each track it records whether the track is selected and its format
 * support, then looks at the metadata of the selected formats. Helper functions turn the int
 * support codes and the selection state into labels, and unknown codes throw
 * IllegalStateException. Nothing is done when there is no mapped track info.
 */
package com.apple.android.music.playback

internal object TrackSelectionLogger {

    fun logTrackSelections(
        trackSelector: TrackSelectionHolder, trackSelections: TrackSelectionArray
    ) {
        val trackSelectionsInfo = trackSelector.getCurrentMappedTrackInfo() ?: return
        var rendererIndex = 0
        while (rendererIndex < trackSelectionsInfo.getRendererCount()) {
            val trackGroupsArray = trackSelectionsInfo.getTrackGroups(rendererIndex)
            // May be null, in which case every track shows as unselected and the metadata step is
            // skipped.
            val trackSelection = trackSelections.get(rendererIndex)
            // Renderers with no track groups are skipped entirely.
            if (trackGroupsArray.length > 0) {
                var logString = "  Renderer:$rendererIndex ["
                for (groupIndex in 0 until trackGroupsArray.length) {
                    val trackGroup = trackGroupsArray.get(groupIndex)
                    val adaptiveSupport = getAdaptiveSupport(
                        trackGroup,
                        trackSelectionsInfo.getAdaptiveSupport(
                            rendererIndex,
                            groupIndex
                        )
                    )
                    logString += "    Group:$groupIndex, adaptive_supported=$adaptiveSupport ["
                    var trackIndex = 0
                    while (trackIndex < trackGroup.size) {
                        val trackStatus = getTrackStatusString(
                            trackSelection, trackGroup,
                            trackIndex
                        )
                        val formatSupport = getFormatSupportString(
                            trackSelectionsInfo.getTrackSupport(
                                rendererIndex, groupIndex, trackIndex
                            )
                        )
                        logString += "      " + trackStatus + " Track:" + trackIndex + ", " + 
                                Format.toLogString(trackGroup.getFormat(trackIndex)) + ", supported=" + formatSupport
                        trackIndex++
                    }
                }
                if (trackSelection != null) {
                    // Assumes every selection is a TrackSelectionBase; any other type throws
                    // ClassCastException.
                    val baseSelection = trackSelection as TrackSelectionBase
                    var selectionIndex = 0
                    // Only the first selected format that carries metadata is handled, after which
                    // the loop stops.
                    while (selectionIndex < baseSelection.length()) {
                        val metadata = baseSelection.getFormat(
                            selectionIndex
                        ).metadata
                        if (metadata != null) {
                            logFormats(metadata)
                            break
                        }
                        selectionIndex++
                    }
                }
            }
            rendererIndex++
        }
    }

    private fun logFormats(metaData: Metadata) {
        for (i in 0 until metaData.length()) {
            val entry = "      " + metaData.get(i)
        }
    }

    private fun getTrackStatusString(
        selection: TrackSelection?,
        group: TrackGroup,
        trackIndex: Int
    ): String {
        // "[X]" requires the selection's group to be this exact object (identity check) and to
        // contain the track index; for example, a selection over an equal but distinct group gives
        // "[ ]".
        return if (selection == null || (selection as TrackSelectionBase).getTrackGroup() !== group ||
            selection.indexOf(
                trackIndex
            ) == -1
        ) "[ ]" else "[X]"
    }

    private fun getFormatSupportString(
        formatSupport: Int
    ): String {
        // Codes 0 to 4 are labelled; any other value, such as 5, throws.
        return when (formatSupport) {
            4 -> "YES"
            3 -> "NO_EXCEEDS_CAPABILITIES"
            2 -> "NO_UNSUPPORTED_DRM"
            1 -> "NO_UNSUPPORTED_TYPE"
            0 -> "NO"
            else -> throw IllegalStateException()
        }
    }

    private fun getAdaptiveSupport(
        trackGroup: TrackGroup,
        adaptiveSupport: Int
    ): String {

        // Groups with fewer than two tracks report N/A before the code is checked, so any code is
        // accepted for them.
        return if (trackGroup.size < 2)
            "N/A"
        else when (adaptiveSupport) {
            0 -> "NO"
            16 -> "YES"
            8 -> "YES_NOT_SEAMLESS"
            else -> throw IllegalStateException()
        }


    }

}
