/*
 * Robolectric tests that drive the push SDK end to end against PushServer. Each test plays the
 * device's side with broadcasts and started services. It then checks the posts the server
 * received, the posted notifications, the popup windows and the callback lines in calls. setUp
 * initializes CyPushAPI with callbacks that write one line per event into calls, and resets the
 * service start count. deviceSends broadcasts and then runs the started services. sent drains the
 * command queue before filtering the server's posts by path. open replays a notification tap
 * through AppLauncherActivity.
 */
package jp.co.zenvanex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.zenvanex.omotenashiunity.R;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.cypush.PushServer;

@RunWith(RobolectricTestRunner.class)
public class CyPushTest {
	/**
	 * SENDER is the sender the SDK is set up with, as getSenderId confirms in
	 * settingsReachPushServer. Messages from any other sender are ignored.
	 */
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String SENDER = "1000000001";

	Application app;
	PushServer server;
	/**
	 * Each callback appends one line, so a test can compare the whole sequence with List.of.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = PushServer.shared();
		// PushServer.shared() is one instance for all tests, so its received posts are cleared
		// first.
		server.received.clear();
		CyPushNotificationsService.setIconResourceId(R.drawable.jp_co_zenvanex_sdk_notification_icon);
		CyPushAPI.initialize(app, new ICyPushNotificationsCallback() {
			public void onRemoteNotification(String id, String message, JSONObject extra) {
				calls.add("remote " + id + " " + message + " " + extra);
			}

			public void onLocalNotification(String scheduleId, String label, Date at, String message) {
				calls.add("local " + scheduleId + " " + label + " " + at.getTime() / 1000 + " " + message);
			}
		});
		// Every received message lands here as "received <message>", ahead of the remote or local
		// line written when the notification is opened.
		CyPushAPI.setReceiveNotificationsCallback(message -> calls.add("received " + message));
		// the services' start count is static and outlives a test
		Field count = CyPushNotificationsService.class.getDeclaredField("referenceCount");
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
	}

	// The device's side: a broadcast, then the services it starts run as the system would run them.
	void deviceSends(Intent intent) {
		app.sendBroadcast(intent);
		runServices();
	}

	// Returns the last service started, or null.
	ServiceController<CyPushNotificationsService> runServices() {
		ServiceController<CyPushNotificationsService> service = null;
		// Idling first lets the broadcast receivers start their services.
		shadowOf(Looper.getMainLooper()).idle();
		// Only CyPushNotificationsService starts are taken. The loop stops at the first intent for
		// any other class and leaves it queued for the test to inspect.
		for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null
				&& CyPushNotificationsService.class.getName().equals(i.getComponent().getClassName());) {
			shadowOf(app).getNextStartedService();
			// Each intent gets a fresh service, run through create and one start command with
			// start id 1. The main looper is idled after each, so the work that service posted
			// runs.
			service = Robolectric.buildService(CyPushNotificationsService.class, i).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return service;
	}

	Intent message(String from, String envelope) {
		return new Intent(RECEIVE).putExtra("from", from).putExtra("message", envelope);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// This polls every 20 ms for up to 5 s, idling the main looper each time so that posted
		// results, such as a loaded image, are applied. The final assert fails the test on
		// timeout.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// Runs everything queued before it (crash reports go through the main looper first).
	void drainQueue() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch latch = new CountDownLatch(1);
		// A marker command is appended to the command queue. The latch opens only once the queue
		// runs it, and the test fails if that takes more than 10 s.
		PushRuntime.getInstance().getCommandQueue().enqueue(new CallbackCommand() {
			protected void doExecute() {
				latch.countDown();
			}
		}, null, 1);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	List<Map<String, String>> sent(String path) throws InterruptedException {
		drainQueue();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		// Each received post is a map of its form fields plus a path entry.
		for (Map<String, String> r : server.received) {
			if (r.get("path").equals(path)) {
				out.add(r);
			}
		}
		return out;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	List<View> popups() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	// Opens the notification: AppLauncherActivity forwards to the launch activity, which calls processIntent.
	Intent open(Notification notification) {
		// The saved intent is the one the notification's pending intent delivers on tap.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup();
		Intent launched = shadowOf(app).getNextStartedActivity();
		CyPushAPI.processIntent(launched);
		// idleFor runs main-looper work delayed by up to 150 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		return launched;
	}

	@Test
	public void registrationReachesPushServer() throws Exception {
		// With an empty intent, setup starts the REGISTER service with the sender and an app
		// extra.
		CyPushAPI.setupNotifications(new Intent());
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(SENDER, register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		// The registration reply is posted to /register with enabled set to true and the stored
		// user ID, and the registration ID is stored.
		deviceSends(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
		Map<String, String> sent = sent("/register").get(0);
		assertEquals("reg-1", sent.get("registration_id"));
		assertEquals("true", sent.get("enabled"));
		assertEquals(new PushPreferences(app).getUserId(), sent.get("user_id"));
		assertEquals("reg-1", new PushPreferences(app).getRegistrationId());

		// An unregistered reply clears the stored registration ID to an empty string.
		deviceSends(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
		assertEquals("", new PushPreferences(app).getRegistrationId());
	}

	@Test
	public void remoteMessageNotifiesAndOpens() throws Exception {
		// The thumbnail is served by PushServer on its own port.
		String thumbnail = "http://127.0.0.1:" + PushServer.PORT + "/thumbnail/a.png";
		deviceSends(message(SENDER, "{\"message\":\"Hello\",\"id\":\"n1\",\"extra\":{\"k\":\"v\"},\"thumbnail\":\""
				+ thumbnail + "\",\"notification_id\":3}"));

		// The message text becomes the notification text, and a popup window is shown alongside
		// it.
		Notification notification = notifications().get(0);
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ImageView icon = popups().get(0).findViewById(R.id.jp_co_zenvanex_sdk_notification_popup_icon);
		// The icon loads asynchronously, so the test waits for a BitmapDrawable. The loaded
		// thumbnail is 16 pixels wide.
		await(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// Opening launches the plain Activity and runs processIntent, which fires the remote
		// callback with the id, the message and the extra, after the earlier received line.
		Intent launched = open(notification);
		assertEquals("android.app.Activity", launched.getComponent().getClassName());
		assertEquals(List.of("received Hello", "remote n1 Hello {\"k\":\"v\"}"), calls);
	}

	@Test
	public void localNotificationFiresAndOpens() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		CyPushAPI.scheduleLocalNotification("Lunch", new Date(), "lunch", 1);
		CyPushAPI.scheduleLocalNotification("Dinner", new Date(), "dinner", 2);
		// Cancelling a scheduled label returns true, and cancelAll then leaves no alarm.
		assertTrue(CyPushAPI.cancelLocalNotification("lunch"));
		CyPushAPI.cancelAllLocalNotification();
		assertEquals(0, alarms.getScheduledAlarms().size());

		CyPushAPI.scheduleLocalNotificationByMsec("Tea", 60000, "tea", 5);
		// triggerAtTime is in ms. A delay of 60000 ms gives now + 60 s, checked to within 2 s.
		long at = alarms.peekNextScheduledAlarm().triggerAtTime / 1000;
		assertEquals(System.currentTimeMillis() / 1000 + 60, at, 2);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ServiceController<CyPushNotificationsService> service = runServices();
		assertEquals("Tea", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After the alarm fires, getLocalLabels is empty.
		assertTrue(PushRuntime.getInstance().getLocalLabels().isEmpty());
		assertEquals(1, popups().size());
		service.destroy(); // its one start is over, so its popup goes
		assertEquals(0, popups().size());

		open(notifications().get(0));
		// The schedule ID is read from the envelope stored for the opened notification.
		String scheduleId = new JSONObject(new PushPreferences(app).getEnvelop()).getString("schedule_id");
		// The local callback gets the schedule ID, the label tea, the trigger time in seconds and
		// the message.
		assertEquals(List.of("received Tea", "local " + scheduleId + " tea " + at + " Tea"), calls);

		// With the app in front: no notification, a local_notification event instead.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "Game");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		CyPushAPI.scheduleLocalNotificationByMsec("Tea again", 1000, "tea", 6);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runServices();
		// No second notification is posted, so the count stays at the first one.
		assertEquals(1, notifications().size());
		Map<String, String> event = sent("/events").get(0);
		assertEquals("local_notification", event.get("tag"));
		JSONObject record = new JSONObject(event.get("record"));
		assertEquals("ignore_schedule", record.getString("action"));
		assertEquals("Tea again", record.getString("message"));
	}

	@Test
	public void settingsReachPushServer() throws Exception {
		// With a registration ID stored, turning notifications off is posted to /register with
		// enabled set to false.
		new PushPreferences(app).setRegistrationId("reg-9");
		CyPushAPI.setNotificationsEnabled(false);
		assertFalse(CyPushAPI.isNotificationsEnabled());
		Map<String, String> sent = sent("/register").get(0);
		assertEquals("reg-9", sent.get("registration_id"));
		assertEquals("false", sent.get("enabled"));
		assertEquals(SENDER, CyPushAPI.getSenderId(app));

		// The popup dialog is on by default.
		assertTrue(CyPushAPI.isEnableNotificationDialog());
		CyPushAPI.setEnableNotificationDialog(false);
		assertFalse(CyPushAPI.isEnableNotificationDialog());
		// With the dialog off, a message still posts a notification but opens no popup. Only the
		// received callback fires, because nothing is opened.
		deviceSends(message(SENDER, "{\"message\":\"Quiet\"}"));
		assertEquals(1, notifications().size());
		assertEquals(0, popups().size());
		assertEquals(List.of("received Quiet"), calls);
	}

	@Test
	public void failureSendsCrashReport() throws Exception {
		// A local launch intent without its envelope fails inside handleLaunchIntent.
		CyPushAPI.processIntent(new Intent().putExtra("action", LocalNotificationActions.getActionName("x")));
		// The report is posted to /events tagged crash.report, with the SDK version and the
		// exception text, and no callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		Map<String, String> report = sent("/events").get(0);
		assertEquals("crash.report", report.get("tag"));
		JSONObject record = new JSONObject(report.get("record"));
		assertEquals("1.0.0", record.getString("sdk_version"));
		assertTrue(record.getString("description").startsWith("java.lang.NullPointerException"));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void backKeyClosesPopup() throws Exception {
		deviceSends(message(SENDER, "{\"message\":\"Hi\"}"));
		View popup = popups().get(0);
		// A full back key press, down then up, removes the popup window.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, popups().size());
	}

	@Test
	public void messageFromOtherSenderIsLeftAlone() throws Exception {
		// The sender 999 differs from SENDER, so nothing is shown and no callback runs.
		deviceSends(message("999", "{\"message\":\"Spam\"}"));
		assertEquals(0, notifications().size());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void launchFromPushSkipsRegistration() {
		// The launcher forwards an intent even when it carries no extras.
		Robolectric.buildActivity(AppLauncherActivity.class, new Intent()).setup();
		// With the stored launch intent cleared, setupNotifications given the forwarded intent
		// starts no service.
		CyPushAPI.setLaunchIntent(null);
		CyPushAPI.setupNotifications(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void connectionSwitchStopsTraffic() throws Exception {
		// With connections off, setup starts no service, the enabled switch does not change, and a
		// registration reply is neither stored nor posted.
		CyPushAPI.setConnectionEnabled(false);
		assertFalse(CyPushAPI.isConnectionEnabled());
		CyPushAPI.setupNotifications(new Intent());
		assertNull(shadowOf(app).getNextStartedService());
		CyPushAPI.setNotificationsEnabled(false);
		assertTrue(CyPushAPI.isNotificationsEnabled());
		deviceSends(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
		assertEquals("", new PushPreferences(app).getRegistrationId());
		assertTrue(sent("/register").isEmpty());

		// Turning connections back on lets setup start a service again.
		CyPushAPI.setConnectionEnabled(true);
		CyPushAPI.setupNotifications(new Intent());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void labelToActionAndBack() {
		// getActionName and getLabel round-trip the label. NotificationRouter tells local, remote
		// and other actions apart, treating null as Unknown, and getLabel returns null for an
		// action that is not local.
		String action = LocalNotificationActions.getActionName("daily.bonus");
		assertEquals("daily.bonus", LocalNotificationActions.getLabel(action));
		assertEquals(NotificationRouter.NotificationType.Local, NotificationRouter.getNotificationType(action));
		assertEquals(NotificationRouter.NotificationType.Remote,
				NotificationRouter.getNotificationType("jp.co.zenvanex.sdk.launch_from_remote_notification"));
		assertEquals(NotificationRouter.NotificationType.Unknown, NotificationRouter.getNotificationType(RECEIVE));
		assertEquals(NotificationRouter.NotificationType.Unknown, NotificationRouter.getNotificationType(null));
		assertNull(LocalNotificationActions.getLabel(RECEIVE));
	}

	@Test
	public void errorStatusBecomesHttpStatusException() {
		RequestTracker tracker = new RequestTracker();
		tracker.init();
		// PushServer's port answers 404 with its JSON error body, while port 1 gives status -1 and
		// an empty body. Both must throw HttpStatusException; a normal return reaches fail().
		for (int port : new int[] { PushServer.PORT, 1 }) {
			try {
				new HttpRequestExecutor().execute(tracker, new HttpGet("http://127.0.0.1:" + port + "/nowhere"));
				fail();
			} catch (HttpStatusException e) {
				assertEquals(port == 1 ? -1 : 404, e.status);
				assertEquals(port == 1 ? "" : "{\"error\":\"no such path\"}", e.body);
			}
		}
	}
}
