/*
 * Picks the playback engine to use from the repository's credentials. A blank user token or a
 * blank ready developer token gives an engine that only reports why playback is unavailable, and
 * each case has its own message. Otherwise the MusicKit engine is built by reflection. Any
 * throwable during lookup, construction or the cast falls back to that same kind of engine, with a
 * message naming the failure's root type.
 */
package com.lanrovex.trackdrop.playback

import android.content.Context
import android.util.Log
import com.lanrovex.trackdrop.applemusic.AppleMusicRepository

object AppleMusicPlaybackFactory {
    fun create(
        context: Context,
        repository: AppleMusicRepository,
    ): AppleMusicPlaybackEngine {
        val musicUserToken = repository.musicUserToken
        if (musicUserToken.isNullOrBlank()) {
            return ConfigurationRequiredPlaybackEngine()
        }
        val developerTokenMissing = repository.readyDeveloperToken.isNullOrBlank()
        if (developerTokenMissing) {
            return ConfigurationRequiredPlaybackEngine("Connecting Apple Music playback…")
        }
        return runCatching {
            Class.forName("com.lanrovex.trackdrop.playback.MusicKitAppleMusicPlaybackEngine")
                .getConstructor(Context::class.java, AppleMusicRepository::class.java)
                .newInstance(context, repository) as AppleMusicPlaybackEngine
        }.getOrElse { failure ->
            // Report the root cause of the failure; from its message only a class-like name is kept.
            val root = generateSequence(failure) { it.cause }.last()
            // For a message such as "Failed resolution of: Lcom/foo/Bar;" this keeps
            // "com/foo/Bar"; with no match or no message, detail is empty.
            val detail = Regex("(?:com|org|android|androidx|java|javax|kotlin|kotlinx)[./][A-Za-z0-9_.\$/]+")
                .find(root.message ?: "")?.value ?: ""
            val summary = buildString {
                append("type=").append(root::class.java.name)
                append(" detail=").append(detail)
                append(" frames=").append(
                    root.stackTrace.take(5).joinToString(";"),
                )
            }
            Log.e("TrackDropPlayback", "initialization_failed $summary")
            ConfigurationRequiredPlaybackEngine(
                "Apple Music player could not start on this device (${root::class.java.simpleName}).",
            )
        }
    }
}
