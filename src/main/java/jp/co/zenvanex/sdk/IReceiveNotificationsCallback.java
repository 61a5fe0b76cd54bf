package jp.co.zenvanex.sdk;

/**
 * The app's callback for each notification message received (CyPushAPI.setReceiveNotificationsCallback).
 */
public interface IReceiveNotificationsCallback {
	/**
	 * Optional: PushRuntime skips the call when none is set.
	 */
	void onReceiveNotification(String message);
}
