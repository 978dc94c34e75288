/*
 * Loads the MusicKit-backed client by reflection through its Context constructor. If the class is
 * missing, lacks that constructor, or fails to build or cast, it returns
 * ConfigurationRequiredAuthorizationClient instead.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Context

object AppleMusicAuthorizationFactory {
    fun create(context: Context): AppleMusicAuthorizationClient =
        runCatching {
            Class.forName("com.lanrovex.trackdrop.applemusic.MusicKitAuthorizationClient")
                .getConstructor(Context::class.java)
                .newInstance(context) as AppleMusicAuthorizationClient
        }.getOrElse {
            ConfigurationRequiredAuthorizationClient()
        }
}
