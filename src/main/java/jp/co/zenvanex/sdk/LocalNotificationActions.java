package jp.co.zenvanex.sdk;

// Each local notification label has its own broadcast action, so its alarm can be found and cancelled by label.
class LocalNotificationActions {
	private static final String PREFIX = "jp.co.zenvanex.sdk.local_notification.";

	public static String getActionName(String label) {
		return PREFIX + label;
	}

	// The label of a local notification action; null for any other action.
	public static String getLabel(String action) {
		if (action == null || !action.startsWith(PREFIX)) {
			return null;
		}
		// E.g. "jp.co.zenvanex.sdk.local_notification.stamina" gives "stamina"; the bare prefix
		// gives an empty label, not null.
		return action.substring(PREFIX.length());
	}
}
