package com.apple.android.music.playback.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.PlayerSessionBuilder;
import com.apple.android.sdk.authentication.TokenProvider;

/**
 * Builds local playback controllers. Every argument must be non-null, or a NullPointerException is
 * thrown before the shared builder is touched.
 */
public class MediaPlayerControllerFactory
{
   /**
    * Create a controller whose callback event handler is running on the application's main
    * {@link Looper}.
    */
   public static MediaPlayerController createLocalController(Context context, TokenProvider tokenProvider)
   {
      if (context == null) {
         throw new NullPointerException("context cannot be null");
      }
      else if (tokenProvider == null) {
         throw new NullPointerException("tokenProvider cannot be null");
      }
      
      // Delegates with a Handler bound to the main Looper, so controller callbacks run on the main
      // thread.
      return createLocalController(context, new Handler(Looper.getMainLooper()), tokenProvider);
   }
   
   /**
    * Create a controller with a specific event handler.
    */
   public static MediaPlayerController createLocalController(Context context, Handler eventHandler, TokenProvider tokenProvider)
   {
      if (context == null) {
         throw new NullPointerException("context cannot be null");
      }
      else if (eventHandler == null) {
         throw new NullPointerException("eventHandler cannot be null");
      }
      else if (tokenProvider == null) {
         throw new NullPointerException("tokenProvider cannot be null");
      }
      
      // Pass the API tokens and storefront to the shared session builder
      PlayerSessionBuilder builder = PlayerSessionBuilder.getInstance(context);
      // Tokens and storefront are read from the provider once, here, and set on the shared
      // builder. Each call overwrites the values an earlier call set.
      builder.setDeveloperToken(tokenProvider.getDeveloperToken());
      builder.setUserToken(tokenProvider.getUserToken());
      builder.setStoreFrontId(tokenProvider.getAppleMusicStoreFrontId());
      
      return new PlaybackControllerImpl(context, eventHandler);
   }
}
