package com.apple.android.music.playback

import com.apple.android.music.playback.model.ErrorConditionException
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService

/**
 * ConfigInfoRequestManager fetches configuration information on a background executor and notifies its listeners.
 */
class ConfigInfoRequestManager(
    private val configInformationProvider: ConfigInformationProvider,
    responseParser: FetchResult,
    private val backgroundExecutor: ExecutorService
) : ConfigRequester {
    /**
     * Keeps insertion order, so listeners are notified in the order added. Adding the same
     * listener twice has no effect.
     */
    private val listeners: MutableSet<FetchSource> = LinkedHashSet()
    private val fetchTask: ConfigRequestTask

    companion object {
        private fun notifyListeners(p: ConfigInfoRequestManager, list: List<*>) {
            for (configInfoFetchSource in p.listeners) {
                configInfoFetchSource.onConfigFetched(list)
            }
        }

        private fun notifyError(p: ConfigInfoRequestManager, e: ErrorConditionException) {
            for (configInfoFetchSource in p.listeners) {
                // message 2 carries the error to the listener's handler
                (configInfoFetchSource as HandlerFetchSource).handler.obtainMessage(2, e).sendToTarget()
            }
        }

        private fun fetchRemoteConfig(p: ConfigInfoRequestManager) {
            TODO("Not yet implemented")
        }
    }

    override fun selectLocalSource() {
        val sourceType = SourceType.LOCAL
    }

    override fun addListener(listener: FetchSource) {
        listeners.add(listener)
    }

    override fun requestConfig() {
        // Returns at once. The task runs on the background executor, and results reach listeners
        // from there.
        backgroundExecutor.submit(fetchTask)
    }

    init {
        fetchTask = ConfigRequestTask(this)
    }
}
