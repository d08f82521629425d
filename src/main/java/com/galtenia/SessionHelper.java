/*
 * Tracks whether the app is in the foreground from paired onResume/onPause calls, and reports
 * switches to the AGOFWripper after a delay. count is resumed minus paused screens. When it
 * reaches zero, a thread sleeps TIMEOUT and then marks BG; a resume interrupts it, so quick screen
 * changes report nothing. A resume also starts a thread that reports FG after TIMEOUT, but only if
 * BG was reported.
 */
package com.galtenia;

import com.galtenia.util.Log;

public class SessionHelper {
	static final String T = "SessionHelper";
	private static SessionHelper instance;
	public static long TIMEOUT = 1000;

	private int count = 0;

	private AGOFWripper agofWripper;
	/**
	 * Volatile because the detector threads write it; it starts null, which counts as not BG.
	 */
	private volatile Status status;

	private Thread backgroundDetecterThread = null;
	private Runnable backgroundDetecter = new Runnable() {
		public void run() {
			try {
				Thread.sleep(TIMEOUT);
				if (status != Status.BG) {
					status = Status.BG;
					Log.d(T, "BG");
					if (agofWripper != null)
						agofWripper.background();
				}
			} catch (InterruptedException e) {
			}
		}
	};

	private Thread foregroundDetecterThread = null;
	private Runnable foregroundDetecter = new Runnable() {
		public void run() {
			try {
				Thread.sleep(TIMEOUT);
				if (status == Status.BG) {
					status = Status.FG;
					Log.d(T, "FG");
					if (agofWripper != null)
						agofWripper.foreground();
				}
			} catch (InterruptedException e) {
			}
		}
	};

	public static SessionHelper getInstance() {
		if (instance == null)
			instance = new SessionHelper();
		return instance;
	}

	private SessionHelper() {
	}

	public void setAgofWripper(AGOFWripper agofWripper) {
		this.agofWripper = agofWripper;
	}

	public void onResume() {
		count++;

		if (backgroundDetecterThread != null)
			backgroundDetecterThread.interrupt();

		if (agofWripper != null && count > 0) {
			foregroundDetecterThread = new Thread(foregroundDetecter);
			foregroundDetecterThread.start();
		}
	}

	public void onPause() {
		count--;

		if (foregroundDetecterThread != null)
			foregroundDetecterThread.interrupt();

		if (count == 0) {
			backgroundDetecterThread = new Thread(backgroundDetecter);
			backgroundDetecterThread.start();
		}
	};

	enum Status {
		BG, FG
	}
}
