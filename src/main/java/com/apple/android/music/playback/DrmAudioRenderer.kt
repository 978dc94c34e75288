/*
 * Extends the codec audio renderer so that streams which are TimedHolder instances get two extra
 * steps. Invalidating a period id removes that period from the stream's period tracker. Each input
 * format change, after the base handling, reports the holder's start time to AudioSinkConfig
 * through the event dispatcher.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.Handler

/**
 * Audio renderer that invalidates period ids on timed streams and reports the stream start time
 * when the input format changes.
 */
class DrmAudioRenderer(
    context: Context,
    eventHandler: Handler,
    eventListener: RendererListener,
    codecSelector: CodecSelector,
    vararg audioProcessors: AudioProcessor
) : CodecAudioRenderer(context, eventHandler, eventListener, codecSelector, *audioProcessors) {
    override fun invalidatePeriodId(stream: SampleStream, periodId: Long) {
        val message = "invalidatePeriodId() periodId $periodId"
        // Other streams have no period tracker, so for them this call does nothing.
        if (stream is TimedHolder) {
            stream.getPeriodTracker().invalidate(periodId)
        }
    }

    @Throws(PlaybackException::class)
    override fun onInputFormatChanged(formatHolder: FormatHolder) {
        super.onInputFormatChanged(formatHolder)
        val timedHolder = this.stream as? TimedHolder
        val assetInfo = timedHolder?.holder
        // With no TimedHolder stream or no holder info, the reported start time is 0.
        val startTime = if (assetInfo != null) assetInfo.timeUs else 0L
        AudioSinkConfig.notifyStartTime(startTime, this.eventDispatcher)
    }
}
