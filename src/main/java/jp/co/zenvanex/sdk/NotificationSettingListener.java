/*
 * Told when the app turns notifications on or off; PushRuntime implements it.
 */
package jp.co.zenvanex.sdk;

interface NotificationSettingListener {
	void onNotificationSettingChanged(boolean enabled);
}
