/*
 * Storefront error value holding a type, title and message as an ApiResponseError.
 */
package com.apple.android.music.playback

internal data class UserStoreFrontError(override val errorType: ErrorType,
                                        override val title: String,
                                        override val message: String): ApiResponseError
