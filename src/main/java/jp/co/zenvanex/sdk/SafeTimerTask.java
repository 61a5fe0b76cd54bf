/*
 * TimerTask that catches anything doRun throws, passes it to the overridable onError and may then
 * report it.
 */
package jp.co.zenvanex.sdk;

import java.util.TimerTask;

abstract class SafeTimerTask extends TimerTask {

	private static long lastErrorTime = 0;
	
	public final void run() {
		try {
			doRun();
		} catch (Throwable t) {
			onError(t);

			long currentTimeMillis = System.currentTimeMillis();
			// Reports are rate-limited across all instances: failures at T, T+3000 and T+6000 ms
			// are reported at T and T+6000 only.
			if ( currentTimeMillis > lastErrorTime + 5000 )
			{
				CrashReporter.reportCrash(t);
				lastErrorTime = currentTimeMillis;
			}
		}
	}

	public void onError(Throwable t) {
	}

	public abstract void doRun();
}
