/*
 * Each tick posts the next one 500 ms later, so the first tick comes half a second after start.
 */
package com.mivorio.dev546104.app982002;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
class BlinkRunner implements Runnable {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkRunner(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * The running check keeps a second start from posting a second chain of ticks.
	 */
	void start() {
		if (running)
			return;
		running = true;
		handler.postDelayed(this, INTERVAL_MILLIS);
	}

	void stop() {
		// run checks this flag too, so a tick that is already running posts no further one.
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running)
			return;
		tick.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
