/*
 * Runnable whose work goes in doRun; any Throwable goes to CrashReporter instead of propagating.
 */
package jp.co.zenvanex.sdk;

abstract class SafeRunnable implements Runnable {
	public final void run() {
		try {
			doRun();
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}

	public abstract void doRun();
}
