/*
 * Collects the name and stack frames of every live thread into a text dump, with separator lines
 * around it.
 */
package com.apple.android.music.playback

/**
 * @hide
 * @suppress
 */
class ThreadDumper {
    companion object {
        fun dumpAllThreads() {
            var threadDump = "====================================================\nDUMP ALL THREADS\n"
            val allStackTraces = Thread.getAllStackTraces()
            // Each entry pairs a Thread, whose toString names it, with its frames, which are
            // written one per tab-indented line.
            for ((item, value) in allStackTraces.entries) {
                threadDump += (item.toString() + "\n")
                for (i in value.indices) {
                    threadDump += ("\t" + value[i] + "\n")
                }
            }
            threadDump += "====================================================\n"
        }
    }
}
