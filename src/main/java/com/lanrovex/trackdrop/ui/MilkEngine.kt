/*
 * Loads the trackdropviz native library and declares visualizer calls that all work on a handle
 * returned by create.
 */
package com.lanrovex.trackdrop.ui

object MilkEngine {
    val available: Boolean = runCatching { System.loadLibrary("trackdropviz") }.isSuccess

    external fun create(): Long

    external fun resize(handle: Long, width: Int, height: Int)

    external fun frame(handle: Long, samples: ByteArray?)

    external fun load(handle: Long, preset: String)

    external fun destroy(handle: Long)
}
