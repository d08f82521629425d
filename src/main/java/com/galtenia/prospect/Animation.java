/*
 * Runs the subclass's run() once on a named thread; start does nothing while started is set, and
 * stop clears that flag and interrupts the thread.
 */
package com.galtenia.prospect;

public abstract class Animation implements Runnable {

	private boolean started = false;
	private Thread thread = null;

	public void start() {
		if (!started) {
			started = true;
			thread = new Thread("Animation thread") {
				public void run() {
					Animation.this.run();
					started = false;
				}
			};
			thread.start();
		}
	}

	public void stop() {
		if (started) {
			started = false;
			thread.interrupt();
		}
	}
	
	public boolean isStarted(){
		return started;
	}

}
