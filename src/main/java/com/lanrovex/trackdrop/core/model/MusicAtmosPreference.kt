/*
 * Dolby Atmos choices, each carrying the label shown to the user.
 */
package com.lanrovex.trackdrop.core.model

enum class MusicAtmosPreference(val label: String) {
    AUTOMATIC("Automatic"),
    OFF("Off"),
}
