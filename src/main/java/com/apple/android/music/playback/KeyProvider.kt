package com.apple.android.music.playback

/**
 * The shared source of FairPlay certificates and keys (FairPlayKeyManager.getInstance()).
 */
interface KeyProvider
