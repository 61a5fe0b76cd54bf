/*
 * Sorts a launch action into remote, local or unknown by its exact name or its prefix; null is
 * Unknown.
 */
package jp.co.zenvanex.sdk;

class NotificationRouter {
	enum NotificationType {
		Remote, Local, Unknown
	}

	// The action processNotifications gives the service for a remote message.
	private static final String REMOTE_ACTION = "jp.co.zenvanex.sdk.launch_from_remote_notification";

	public static NotificationType getNotificationType(String action) {
		if (REMOTE_ACTION.equals(action)) {
			return NotificationType.Remote;
		}
		// Local when the action carries the local notification prefix.
		if (LocalNotificationActions.getLabel(action) != null) {
			return NotificationType.Local;
		}
		return NotificationType.Unknown;
	}
}
