/*
 * Drives the library the way a Unity game would, under Robolectric. It starts the stub measurement
 * and push servers and fixes the device id. It then registers the headset and ringer callbacks,
 * sends the measurement calls, and shows and removes each ad type. Last it runs a push
 * registration, a remote message and a local notification through to their launch. deviceSends
 * plays the device: a broadcast, an idle main looper, then each service the broadcast started.
 * waitUntil polls a condition while idling the main looper and throws after 10 s.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import jp.co.zenvanex.chogeplugin.HeadsetManager;
import jp.co.zenvanex.chogeplugin.RingerModeManager;
import jp.co.zenvanex.chogeplugin.UnityCallbackObject;
import jp.co.zenvanex.sdk.AppLauncherActivity;
import jp.co.zenvanex.sdk.CyPushAPI;
import jp.co.zenvanex.sdk.CyPushNotificationsService;
import jp.co.zenvanex.sdk.ICyPushNotificationsCallback;
import jp.zenvanex.omotenashiunity.wrapper.OmotenashiUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.cypush.PushServer;
import stubs.omotenashi.OmotenashiServer;

/**
 * What a Unity game does with this library, under Robolectric (Android's host here): the Unity
 * scripts' calls, and the device's broadcasts. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Robolectric's application; its shadow records the services and activities started, which
	 * deviceSends, open and the registration step read back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Test
	public void run() throws Exception {
		OmotenashiServer measurementServer = OmotenashiServer.start();
		PushServer pushServer = PushServer.shared();
		// A fixed ANDROID_ID for the run, set before any library call.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any plug-in or ad call, since Unity-side code reads the game's activity from
		// this static.
		UnityPlayer.currentActivity = activity;

		System.out.println("== Headset and ringer mode (the plug-in)");
		HeadsetManager headset = HeadsetManager.getInstance();
		headset.registerCallback(new UnityCallbackObject("AudioWatcher", "OnHeadsetModeChanged"));
		RingerModeManager ringer = RingerModeManager.getInstance();
		ringer.registerCallback(new UnityCallbackObject("AudioWatcher", "OnRingerModeChanged"));
		// A headset plug broadcast with state 1 (plugged); deviceSends idles the main looper so
		// the receivers have run before the print below.
		deviceSends(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		deviceSends(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
		System.out.println("headset mode " + headset.getCurrentHeadsetMode() + ", ringer mode " + ringer.getCurrentRingerMode()
				+ ", ringer mode now " + ringer.getCurrentRingerModeRealtime(activity));

		System.out.println("== Measurement");
		OmotenashiUnity.initialize(activity);
		OmotenashiUnity.sendSession();
		OmotenashiUnity.sendConversion("viewer-42");
		OmotenashiUnity.addParameter("player_level", "30");
		OmotenashiUnity.sendLtv(1);
		OmotenashiUnity.sendEvent(10, "purchase", "shop", "order-1", "gem_pack", "Gem pack", 1.99, 1, "USD");
		// Each count must be exactly 1, so a duplicate send keeps the wait going until the 10 s
		// timeout throws; the conversion request is not waited on.
		waitUntil(() -> measurementServer.received("/Session").size() == 1 && measurementServer.received("/MeasurementLTV").size() == 1
				&& measurementServer.received("/MeasurementEvent").size() == 1);
		System.out.println("install id " + OmotenashiUnity.getInstallId() + ", SDK " + OmotenashiUnity.getSdkVersion()
				+ ", banner height " + OmotenashiUnity.getAdHeight());

		System.out.println("== Ads");
		OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_POPUP, "", 1, 0);
		// The popup appears asynchronously, so this waits for a dialog that is both present and
		// showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog popup = ShadowDialog.getLatestDialog();
		System.out.println("popup shown: " + ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0));
		((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
		waitUntil(() -> measurementServer.received("/MeasurementAd").size() == 1);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent that the previous wait only peeked at.
		System.out.println("popup tapped, closed: " + !popup.isShowing() + ", opened " + shadowOf(activity).getNextStartedActivity().getData());
		String[][] ads = { { OmotenashiUnity.ADTYPE_ICON, OmotenashiUnity.AD_ICON_TOP_RIGHT }, { OmotenashiUnity.ADTYPE_BANNER, OmotenashiUnity.AD_BANNER_BOTTOM },
				{ OmotenashiUnity.ADTYPE_VSCROLL_ICON, OmotenashiUnity.AD_ICON_BOTTOM_LEFT } };
		for (String[] ad : ads) {
			// The returned object is kept only for its remove method, which is invoked below.
			Object promise = OmotenashiUnity.showAd(activity, ad[0], ad[1], 2, 2);
			ViewGroup content = activity.findViewById(android.R.id.content);
			// Exactly one child is expected, so this relies on the previous ad's view having been
			// removed; with two children left it would time out.
			waitUntil(() -> content.getChildCount() == 1);
			System.out.println(ad[0] + " at " + ad[1] + " shown: " + describe(content.getChildAt(0)));
			// Unity calls remove() through JNI, which does not check Java's access rules
			java.lang.reflect.Method remove = promise.getClass().getMethod("remove");
			remove.setAccessible(true);
			remove.invoke(promise);
			// Runs any removal work posted to the main looper before the child count is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(ad[0] + " removed, views left: " + content.getChildCount());
		}

		System.out.println("== Push notifications");
		CyPushNotificationsService.setIconResourceId(android.R.drawable.sym_def_app_icon);
		CyPushAPI.initialize(activity, new ICyPushNotificationsCallback() {
			public void onRemoteNotification(String id, String message, JSONObject extra) {
				System.out.println("onRemoteNotification(" + id + ", " + message + ", " + extra + ")");
			}

			public void onLocalNotification(String scheduleId, String label, Date at, String message) {
				System.out.println("onLocalNotification(" + scheduleId + ", " + label + ", " + at + ", " + message + ")");
			}
		});
		CyPushAPI.setReceiveNotificationsCallback(message -> System.out.println("onReceiveNotification(" + message + ")"));
		// This should start the REGISTER service intent that registerForNotifications builds, with
		// the sender ids comma-joined in the "sender" extra; the next line reads it from the app
		// shadow.
		CyPushAPI.setupNotifications(activity.getIntent());
		Intent register = shadowOf(app).getNextStartedService();
		System.out.println("asked the device's push service: " + register.getAction() + " sender " + register.getStringExtra("sender"));
		// Stands in for the push service's answer: the receiver forwards it to
		// CyPushNotificationsService, whose onStartCommand sends it to onRegister, and the push
		// server then gets one request.
		deviceSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-registration"));
		waitUntil(() -> pushServer.received.size() == 1);

		// "from" is the app's own sender id, and notification_id 1 is the id that notification(1)
		// reads back.
		deviceSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", CyPushAPI.getSenderId(app))
				.putExtra("message", "{\"id\":\"n-1\",\"message\":\"A new stage is open\",\"extra\":{\"stage\":7},\"notification_id\":1}"));
		open(notification(1));

		// Scheduled 60000 ms ahead under the label "stamina"; notification(2) below reads the
		// notification posted under id 2.
		CyPushAPI.scheduleLocalNotificationByMsec("Stamina is full", 60000, "stamina", 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the scheduled alarm at once instead of waiting the 60 s.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// With no broadcast, this only idles the looper and runs the services that the alarm's
		// broadcast started.
		deviceSends(null);
		open(notification(2));

		System.out.println("== UnitySendMessage received");
		for (String[] message : UnityPlayer.messages) {
			System.out.println("  " + String.join(", ", message));
		}
		measurementServer.stop();
	}

	/**
	 * Builds a class-name tree: a ViewGroup with an ImageView and a TextView gives
	 * "FrameLayout[ImageView TextView]", with no space before the first child.
	 */
	private static String describe(View view) {
		StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			out.append('[');
			for (int i = 0; i < group.getChildCount(); i++) {
				out.append(i == 0 ? "" : " ").append(describe(group.getChildAt(i)));
			}
			out.append(']');
		}
		return out.toString();
	}

	// The device: a broadcast (if any), then the push service started by it runs as the system runs it.
	private void deviceSends(Intent intent) {
		if (intent != null) {
			app.sendBroadcast(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started service; a service that starts another is picked up on a later
		// round of this loop.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			// Created and given one start command (flags 0, startId 1), as the system would.
			Robolectric.buildService(CyPushNotificationsService.class, started).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// If nothing was posted under this id, the print on the next line throws a
		// NullPointerException.
		Notification notification = shadowOf(manager).getNotification(id);
		System.out.println("notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		return notification;
	}

	// The player opens the notification; the game's launch activity hands its intent to processIntent.
	private void open(Notification notification) {
		// The notification's content intent launches AppLauncherActivity; the activity that it
		// starts is then handed to processIntent.
		Robolectric.buildActivity(AppLauncherActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		CyPushAPI.processIntent(shadowOf(app).getNextStartedActivity());
		// Advances the main looper's clock by 150 ms, so that work posted with a delay up to that
		// length runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms against a deadline 10000 ms away; a condition already true returns
		// without any idling.
		for (long deadline = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("no answer in 10 s");
			}
			// Idles the main looper each round so that main-thread callbacks can make progress
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
