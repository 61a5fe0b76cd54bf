/*
 * Logs, under the tag CyPush, when a registration command starts and when it finishes.
 */
package jp.co.zenvanex.sdk;

import android.util.Log;

class RegistrationCallback implements CommandCallback {
	@Override
	public void onExecuteStart(Command command) {
		Log.d("CyPush", "Push Notification: sending the registration.");
	}

	@Override
	public void onExecuteFinish(Command command) {
		Log.d("CyPush", "Push Notification: registration sent.");
	}
}
