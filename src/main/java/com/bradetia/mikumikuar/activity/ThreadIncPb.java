/*
 * A background loop that calls the activity's sendMsgPbInc about every 100 ms until sendStop
 * clears the volatile keepRun flag.
 */
package com.bradetia.mikumikuar.activity;

class ThreadIncPb extends Thread {

	private MainActivity mActivity;
	private volatile boolean keepRun = true;
	public ThreadIncPb(MainActivity activity) {
		this.mActivity = activity;
	}
	public void run() {
		while (keepRun) {
			this.mActivity.sendMsgPbInc();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void sendStop() {
		keepRun = false;
	}
}
