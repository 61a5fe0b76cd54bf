package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

/**
 * The app's callback for a launch from a notification (handed to CyPushAPI.initialize).
 */
public interface ICyPushNotificationsCallback {
	/**
	 * Only for launches; each received message goes to IReceiveNotificationsCallback.
	 */
	void onRemoteNotification(String id, String message, JSONObject extra);

	void onLocalNotification(String scheduleId, String label, Date scheduledAt, String message);
}
