package com.renrodor.podcast;

import android.os.Handler;

/**
 * Runs a blink step every interval milliseconds while running is set. The owner posts task to
 * start it and clears running (and removes task) to stop it.
 */
public class BlinkRunner {
	public final Handler handler = new Handler();
	public final int interval = 500;
	public boolean running;
	public final Runnable task;

	public BlinkRunner(final Runnable blink) {
		task = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if(running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
