package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

// Holds the app's callback in the ServiceLocator and hands launches from notifications on to it.
class CallbackWrapper extends CallbackCommand {

	private ICyPushNotificationsCallback callback;

	/**
	 * ServiceLocator.register casts to this class, so only a wrapper may be registered there.
	 */
	public CallbackWrapper(ICyPushNotificationsCallback callback) {
		this.callback = callback;
	}

	public void onRemoteNotification(String id, String message, JSONObject extra) {
		// No null check: the wrapped callback must not be null.
		callback.onRemoteNotification(id, message, extra);
	}

	public void onLocalNotification(String scheduleId, String label, Date scheduledAt, String message) {
		callback.onLocalNotification(scheduleId, label, scheduledAt, message);
	}

	@Override
	protected void doExecute() {
		// Never queued: it is only held for handleLaunchIntent.
	}
}
