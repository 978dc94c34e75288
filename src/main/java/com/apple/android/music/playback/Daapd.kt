package com.apple.android.music.playback

import java.util.concurrent.Executors

/** Runs player set-up work off the caller's thread, one task at a time, in order. */
object Daapd {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Daapd").apply { isDaemon = true } }

    @JvmStatic
    fun execute(task: Runnable) = executor.execute(task)
}
