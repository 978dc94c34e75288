package com.apple.android.music.playback

/**
 * A loader a FetchSource starts: it takes the source as listener and fetches for it.
 */
interface FetchLoader {
    fun getSourceKind()
    fun setListener(listener: FetchSource)
    fun fetchItems()
}

/** A station's track loader. */
interface TracksLoader : FetchLoader {
    fun addListener(listener: FetchListener)
    fun requestFetch()
    fun init()
    override fun getSourceKind() = init()
    override fun setListener(listener: FetchSource) = addListener(listener)
    override fun fetchItems() = requestFetch()
}

/** A loader of remotely configured items. */
interface ConfigRequester : FetchLoader {
    fun addListener(listener: FetchSource)
    fun requestConfig()
    fun selectLocalSource()
    override fun getSourceKind() = selectLocalSource()
    override fun setListener(listener: FetchSource) = addListener(listener)
    override fun fetchItems() = requestConfig()
}
