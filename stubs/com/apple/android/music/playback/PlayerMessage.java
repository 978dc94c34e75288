// Stand-in ExoPlayer-shaped type for the playback library: a message (type and payload) for one renderer, sent once through the internal player,
// which hands it to the renderer's setOption on the playback thread.
package com.apple.android.music.playback;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public final class PlayerMessage {
    public final PlayerHostImpl sender;
    public final BaseRenderer target;
    public final Timeline timeline;
    public final int windowIndex;
    public final Handler handler;
    public int type;
    public Object payload;
    public boolean isSent;

    public PlayerMessage(PlayerHostImpl sender, BaseRenderer target, Timeline timeline, int windowIndex, Handler handler) {
        this.sender = sender;
        this.target = target;
        this.timeline = timeline;
        this.windowIndex = windowIndex;
        this.handler = handler;
    }

    public PlayerMessage send() {
        if (isSent) throw new IllegalStateException();
        isSent = true;
        sender.sendMessage(this);
        return this;
    }

    /** Waits until the playback thread has handed the message over (it handles messages in order). */
    public void blockUntilDelivered() throws InterruptedException {
        CountDownLatch delivered = new CountDownLatch(1);
        if (sender.handlerWrapper.handler.post(delivered::countDown)) {
            delivered.await();
        }
    }
}
