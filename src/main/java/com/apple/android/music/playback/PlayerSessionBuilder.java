/*
 * Keeps one process-wide instance, created on the first getInstance call. The setters return the
 * same object, so calls can be chained. The fields are volatile, so a token set on one thread is
 * seen by readers on other threads, such as PlaybackContext.isReady.
 */
package com.apple.android.music.playback;

import android.content.Context;

/**
 * The process-wide store of the tokens and storefront the player signs its requests with. The
 * player context reads them back from here.
 */
public final class PlayerSessionBuilder {
    private static PlayerSessionBuilder instance;
    /**
     * Each value stays null until its setter runs, so isReady stays false until both tokens are
     * set.
     */
    private volatile String developerToken;
    private volatile String userToken;
    private volatile String storeFrontId;

    private PlayerSessionBuilder() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PlayerSessionBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerSessionBuilder();
        }
        return instance;
    }

    public PlayerSessionBuilder setDeveloperToken(String developerToken) {
        this.developerToken = developerToken;
        return this;
    }

    public PlayerSessionBuilder setUserToken(String userToken) {
        this.userToken = userToken;
        return this;
    }

    public PlayerSessionBuilder setStoreFrontId(String storeFrontId) {
        this.storeFrontId = storeFrontId;
        return this;
    }

    public String getDeveloperToken() {
        return developerToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getStoreFrontId() {
        return storeFrontId;
    }
}
