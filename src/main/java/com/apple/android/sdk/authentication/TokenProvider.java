package com.apple.android.sdk.authentication;

/**
 * Implemented by the app: hands the player the tokens and storefront it signs its requests with.
 */
public interface TokenProvider {
    String getDeveloperToken();

    String getUserToken();

    String getAppleMusicStoreFrontId();
}
