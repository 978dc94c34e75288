package com.apple.android.music.playback

/** A source that plays an asset file: downloaded, cached or progressively downloaded. Null until the asset is known. */
class FileAssetSource(@JvmField val asset: AssetInfo?)
