/*
 * Keeps one process-wide instance. initialize must run first: it stores the context that
 * getResourceId and getConfig read. It then builds the queue, and the sender with ServerUrl from
 * the cypush_config xml. Setting changes and events are queued on the one CommandQueue, ordered by
 * priority number and then by arrival. The preference getters and setters open PushPreferences
 * anew on each call, so nothing is cached here.
 */
package jp.co.zenvanex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The push module's state: context, command queue, request sender, local notification labels and
 * the app's receive callback.
 */
class PushRuntime implements NotificationSettingListener {

	/**
	 * Becomes true only at the end of initialize, once the queue and the sender exist.
	 */
	static AtomicBoolean initialized = new AtomicBoolean(false);
	private static final PushRuntime instance = new PushRuntime();

	private Context context;
	private CommandQueue commandQueue;
	private RequestSender requestSender;
	private IReceiveNotificationsCallback receiveNotificationsCallback;
	/**
	 * getLocalLabels hands out this same set; iterating it needs a synchronized block on the set
	 * itself.
	 */
	private final Set<String> localLabels = Collections.synchronizedSet(new HashSet<String>());

	public static PushRuntime getInstance() {
		return instance;
	}

	// A resource of the app, by name.
	public static int getResourceId(String name, String type) {
		// Reads the instance's context, so calls made before initialize throw a
		// NullPointerException.
		Context context = instance.context;
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public void initialize(Context context) {
		this.context = context;
		commandQueue = new CommandQueue();
		RequestTracker requestTracker = new RequestTracker();
		requestTracker.init();
		// getConfig needs the context stored above, so these lines must stay in this order.
		requestSender = new RequestSender(context, commandQueue, requestTracker, getConfig("ServerUrl"));
		CrashReporter.initHandler();
		initialized.set(true);
	}

	public Context getContext() {
		return context;
	}

	public CommandQueue getCommandQueue() {
		return commandQueue;
	}

	public RequestSender getRequestSender() {
		return requestSender;
	}

	public Set<String> getLocalLabels() {
		return localLabels;
	}

	// Asks the device's push service for a registration; its answer comes back as a REGISTRATION broadcast.
	public void registerForNotifications() {
		// The service object is created only to read its sender ids; it is never started as a
		// service.
		String[] senderIds = new CyPushNotificationsService().getSenderIds(context);
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// The ids are comma-joined: {"a","b"} gives "a,b".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public void setNotificationsEnabled(boolean enabled) {
		new PushPreferences(context).setNotificationsEnabled(enabled);
	}

	public boolean isNotificationsEnabled() {
		return new PushPreferences(context).isNotificationsEnabled();
	}

	public void setNotificationDialogEnabled(boolean enabled) {
		new PushPreferences(context).setNotificationDialogEnabled(enabled);
	}

	public boolean isNotificationDialogEnabled() {
		return new PushPreferences(context).isNotificationDialogEnabled();
	}

	// Tells the push server of the new setting with the stored registration id.
	@Override
	public void onNotificationSettingChanged(boolean enabled) {
		String registrationId = new PushPreferences(context).getRegistrationId();
		// Priority 1; a lower number runs first in CommandQueue, and ties run in arrival order.
		requestSender.send(new RegisterCommand(registrationId, enabled), new RegistrationCallback(), 1);
	}

	public void setReceiveNotificationsCallback(IReceiveNotificationsCallback callback) {
		receiveNotificationsCallback = callback;
	}

	// The app need not set a receive callback.
	public void onMessageReceived(String message) {
		if (receiveNotificationsCallback != null) {
			receiveNotificationsCallback.onReceiveNotification(message);
		}
	}

	public void sendEvent(String tag, JSONObject record) {
		// Queued straight onto the command queue, with no callback, instead of through
		// requestSender.send.
		commandQueue.enqueue(new SendRecordCommand(tag, record), null, 1);
	}

	public String getLaunchClassPath() {
		return getConfig("NotificationLaunchActivityPackage");
	}

	public String getLaunchClassName() {
		return getConfig("NotificationLaunchActivityName");
	}

	private String getConfig(String key) {
		// The config xml is read and parsed again on every call.
		return XmlConfigReader.readConfig(context, getResourceId("cypush_config", "xml")).get(key);
	}
}
