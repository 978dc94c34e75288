package com.apple.android.music.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A thread that manages a dummy surface.
 *
 */
public final class DummySurfaceThread
		extends HandlerThread implements Handler.Callback {

	public SurfaceHandlerHolder surfaceHelper;
	public Handler surfaceHandler;

	// Set on the target thread while the caller waits for initialization to complete.
	public Error initError;
	public RuntimeException initException;
	public DummySurface dummySurface;

	public DummySurfaceThread() {
		super("dummySurface");
	}

	/**
	 * Starts the thread and blocks until the dummy surface has been created.
	 *
	 * @param secure The value passed to the surface helper on initialization.
	 * @return The acquired dummy surface.
	 */
	public final DummySurface acquireDummySurface(int secure) {
		// start() must come before getLooper(), which waits until the thread's looper exists.
		start();
		this.surfaceHandler = new Handler(getLooper(), this);
		this.surfaceHelper = new SurfaceHandlerHolder(surfaceHandler);

		boolean wasInterrupted = false;
		synchronized (this) {
			// Sent while holding the lock: the handler's notify needs the same lock, so it cannot
			// run before this thread waits.
			surfaceHandler.obtainMessage(1, secure, 0).sendToTarget();
			// The loop absorbs spurious wakeups and interrupts; waiting continues until a surface,
			// exception or error is set.
			while (dummySurface == null && initException == null && initError == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					wasInterrupted = true;
				}
			}
		}
		if (wasInterrupted) {
			// Restore the interrupted status.
			Thread.currentThread().interrupt();
		}
		if (initException != null) {
			throw initException;
		} else if (initError != null) {
			throw initError;
		} else {
			return dummySurface;
		}
	}

	// Called on the target thread; 1 initializes, 2 releases.

	@Override public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				try {
					initialize(msg.arg1);
				} catch (RuntimeException e) {
					initException = e;
				} catch (Error e) {
					initError = e;
				} finally {
					// Runs in finally so the waiting caller wakes even if initialization throws.
					synchronized (this) {
						notify();
					}
				}
				return true;
			case 2:
				try {
					surfaceHelper.release();
				} catch (Throwable t) {
					// Ignore.
				} finally {
					// Message 2 always quits the thread, even if release throws.
					quit();
				}
				return true;
			default:
				return true;
		}
	}

	public final void initialize(int secure) {
		this.surfaceHelper.init(secure);
		this.dummySurface = new DummySurface(this, surfaceHelper.getSurfaceTexture());
	}

}
