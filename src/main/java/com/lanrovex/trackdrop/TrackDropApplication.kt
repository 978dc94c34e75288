/*
 * Builds the single AppContainer when the process starts; activities read it through container.
 */
package com.lanrovex.trackdrop

import android.app.Application

class TrackDropApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
