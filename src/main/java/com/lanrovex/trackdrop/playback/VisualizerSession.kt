package com.lanrovex.trackdrop.playback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures waveform samples of the device's output mix for the visualizer. Each new capture
 * replaces the one in samples; the reader takes it with getAndSet(null).
 */
class VisualizerSession(context: Context) {
    private val app = context.applicationContext
    val samples = AtomicReference<ByteArray>()
    private var visualizer: Visualizer? = null

    /** Returns false when capture is not allowed or the output mix cannot be opened. */
    fun start(): Boolean {
        if (visualizer != null) return true
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        visualizer = runCatching {
            Visualizer(0).apply {
                captureSize = Visualizer.getCaptureSizeRange()[1]
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer, waveform: ByteArray, rate: Int) = samples.set(waveform.copyOf())
                    override fun onFftDataCapture(v: Visualizer, fft: ByteArray, rate: Int) = Unit
                }, Visualizer.getMaxCaptureRate(), true, false)
                enabled = true
            }
        }.getOrNull()
        return visualizer != null
    }

    fun stop() {
        visualizer?.release()
        visualizer = null
        samples.set(null)
    }
}
