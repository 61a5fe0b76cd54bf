package jp.co.zenvanex.sdk;

class ServiceLocator {
	private static CallbackWrapper callback;
	private static final EventProvider eventProvider = new EventProvider();

	public static void register(CallbackCommand callback) {
		// The last registered wins; anything but a CallbackWrapper throws ClassCastException.
		ServiceLocator.callback = (CallbackWrapper) callback;
	}

	public static CallbackWrapper getCallback() {
		// null until register is called.
		return callback;
	}

	public static EventProvider getEventProvider() {
		return eventProvider;
	}

	// The runtime tells the push server of each change of the notifications setting.
	public static NotificationSettingListener getNotificationSettingListener() {
		return PushRuntime.getInstance();
	}
}
