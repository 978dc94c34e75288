package com.apple.android.music.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Hands the audio-becoming-noisy broadcast (headphones unplugged) to the controller on its handler
 * thread. The controller registers and unregisters it, and keeps registered in step.
 */
public final class BecomingNoisyReceiver extends BroadcastReceiver {
    public static final IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private static final int PLAYBACK_BECOMING_NOISY = 11;

    public final Context context;
    public final Handler handler;
    public final Handler.Callback controller;
    public boolean registered;

    public BecomingNoisyReceiver(Context context, Handler handler, Handler.Callback controller) {
        this.context = context;
        this.handler = handler;
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered with the handler, so this already runs on the controller's thread.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            controller.handleMessage(handler.obtainMessage(PLAYBACK_BECOMING_NOISY));
        }
    }
}
