/*
 * Push service that turns an incoming push intent into a status-bar notification and, when
 * enabled, a full-screen popup over other apps. onStartCommand initializes the runtime if needed,
 * classifies the action and parses the JSON "envelop" extra. When this app is in front, it only
 * forwards the data as an event; otherwise it builds a launch intent for the notification and
 * popup. Registration, unregistration and message callbacks are handed to CyPushAPI. Icon ids and
 * title are static and shared by every instance, and a static reference count decides when
 * onDestroy tears down the popup, its wake lock and its keyguard lock.
 */
package jp.co.zenvanex.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CyPushNotificationsService extends PushIntentService {

	/**
	 * Defaults to -1; only a value above zero makes showNotification use a separate small icon,
	 * with the main icon as the large icon.
	 */
	private static int smallIconResourceId = -1;
	private static int iconResourceId;
	/**
	 * Shown as the heading of both the notification and the popup.
	 */
	private static String title;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private WindowManager windowManager;
	private View popupView;
	private ImageLoader popupImageLoader;
	/**
	 * Raised on each start command and by incrementReferenceCount, and lowered in onDestroy; the
	 * popup is dismissed only when it reaches zero.
	 */
	private static AtomicInteger referenceCount = new AtomicInteger(0);
	
	public static void incrementReferenceCount()
	{
		referenceCount.incrementAndGet();
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// A single sender id, read through CyPushAPI.
		String senderId = CyPushAPI.getSenderId(context);
		String[] ids = { senderId };
		return ids;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		CyPushAPI.processNotifications(context, intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service can start before the app has set up the runtime, so it is initialized here
		// from the application context.
		if (!PushRuntime.initialized.get()){
			PushRuntime.getInstance().initialize(getApplicationContext());
		}
		CyPushNotificationsService.referenceCount.incrementAndGet();
		// The parent's result is returned only for unknown actions; every other path returns
		// START_NOT_STICKY.
		int result = super.onStartCommand(intent, flags, startId);
		try {
			NotificationRouter.NotificationType type = NotificationRouter.getNotificationType(intent.getAction());
			if (type == NotificationRouter.NotificationType.Unknown) {
				return result;
			}
			// The app counts as running only when the top task belongs to this package and the
			// screen is not locked; any failure, such as an empty task list, leaves it false.
			boolean isAppRunning = false;
			try {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
				ComponentName componentInfo = task.get(0).topActivity;
				String topActivity = componentInfo.getPackageName();

				KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				boolean locking = km.inKeyguardRestrictedInputMode();
				String packName = getApplicationContext().getPackageName();

				if ( !locking && topActivity.equals(packName) )
				{
					isAppRunning = true;
				}
			} catch (Throwable t) {
			}

			JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
			String thumbnailUrl = null;
			// An empty thumbnail string is treated as absent and leaves thumbnailUrl null.
			if (envelop.has("thumbnail") && !envelop.getString("thumbnail").equals("")) {
				thumbnailUrl = envelop.getString("thumbnail");
			}
			String id = envelop.has("id") ? envelop.getString("id") : "";
			String extra = envelop.has("extra") ? envelop.getString("extra") : "";

			// A missing message key throws JSONException, caught below, so nothing is shown.
			String message = envelop.getString("message");
			// Serves as both the notification id and the PendingIntent request code, so a later
			// push with the same id replaces the earlier notification and its intent extras;
			// defaults to 0.
			int tag = envelop.has("notification_id") ? envelop.getInt("notification_id") : 0;

			boolean enableNotificationDialog = CyPushAPI.isEnableNotificationDialog();

			// Reported before the foreground check, so this happens whether or not anything is
			// displayed.
			PushRuntime.getInstance().onMessageReceived(message);

			// In the foreground nothing is displayed; a local notification instead becomes a
			// "local_notification" event carrying a copy of the envelop with action set to
			// "ignore_schedule".
			if (isAppRunning) {
				if (type == NotificationRouter.NotificationType.Local){
					JSONObject extra_json = new JSONObject(envelop.toString());
					extra_json.put("action", "ignore_schedule");
					PushRuntime.getInstance().sendEvent("local_notification", extra_json);
				}
				return Service.START_NOT_STICKY;
			}

			long when = System.currentTimeMillis();
			Intent activityIntent = new Intent();
			String packageName = getApplicationContext().getPackageName();

			// If the SDK's launcher activity class can be loaded, taps open it; otherwise they
			// open the app activity named by the runtime.
			boolean bUseLauncher = false;
			try{
			Class<?> c = Class.forName("jp.co.zenvanex.sdk.AppLauncherActivity");
			bUseLauncher = ( c != null );
			}catch(ClassNotFoundException e)
			{
				bUseLauncher = false;
			}
				
			if ( bUseLauncher )
			{
				activityIntent.setClassName(packageName, "jp.co.zenvanex.sdk.AppLauncherActivity");
				activityIntent.putExtra("action", intent.getAction());
				activityIntent.putExtra("id", id);
				activityIntent.putExtra("message", message);
				activityIntent.putExtra("extra", extra);
				activityIntent.putExtra("envelop", envelop.toString());
				// NEW_TASK is required because the activity is started from a Service rather than
				// an Activity.
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}else
			{
				// Joins path and name with a dot, e.g. path "com.example" and name "MainActivity"
				// give "com.example.MainActivity".
				String launchClassName = PushRuntime.getInstance().getLaunchClassPath() + "." + PushRuntime.getInstance().getLaunchClassName();
				activityIntent.setClassName(packageName, launchClassName);
				activityIntent.setAction(Intent.ACTION_MAIN);
				activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				activityIntent.putExtra("action", intent.getAction());
				activityIntent.putExtra("id", id);
				activityIntent.putExtra("message", message);
				activityIntent.putExtra("extra", extra);
				activityIntent.putExtra("envelop", envelop.toString());
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			// Android 4.x
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The popup follows the notification only when the dialog setting is on.
				this.showNotification(message, when, activityIntent, tag);
				if (enableNotificationDialog) {
					this.showPopup(thumbnailUrl, message, activityIntent);
				}
				return Service.START_NOT_STICKY;
			}
			// Android 2.x, 3.x
			else {
				Log.i("CyPush", String.format("This operating (API Level: %d) system does not support notification.", Build.VERSION.SDK_INT));
			}
		} catch (NullPointerException e) {
			CrashReporter.suppress(null);
		} catch (JSONException e) {
			CrashReporter.suppress(null);
			e.printStackTrace();
		}
		return Service.START_NOT_STICKY;
	}

	private void showNotification(String message, long when, Intent intent, int tag) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// FLAG_UPDATE_CURRENT swaps new extras into an existing PendingIntent that has the same
		// request code.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = CyPushNotificationsService.title;
		Notification notification;

		// Android 3.x or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(this).setContentTitle(title).setContentText(message).setTicker(message).setWhen(when)
					.setContentIntent(pendingIntent);

			//display smallicon if it is set from the client app
			if (smallIconResourceId > 0)
			{
				//notification's smallIcon
				builder.setSmallIcon(smallIconResourceId);
				//notification's LargeIcon
				Resources resources = getApplicationContext().getResources();
		
				// The main icon is decoded as the large icon; a null result just leaves the
				// notification without one.
				Bitmap bm = BitmapFactory.decodeResource(resources, iconResourceId);
				if (bm != null){
					builder.setLargeIcon(bm);
				}
			}
			else
			{
				// Without a separate small icon, the main icon serves as the small icon.
				builder.setSmallIcon(iconResourceId);
			}

			// Android 4.x
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Big text style lets a long message expand past one line.
				builder.setStyle(new Notification.BigTextStyle().bigText(message));
				notification = builder.build();
			}
			// Android 3.x
			else {
				notification = builder.getNotification();
			}
		}
		// Android 2.x
		else {
			int iconId = iconResourceId;
			if (smallIconResourceId > 0)
			{
				iconId = smallIconResourceId;
			}
			notification = new Notification(iconId, message, when);
			notification.setLatestEventInfo(this, title, message, pendingIntent);
		}
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Notifying again with an existing tag replaces that notification.
		manager.notify(tag, notification);
	}

	private void showPopup(String thumbnailUrl, String message, final Intent launchIntent) {
		// Full-screen translucent phone-type window drawn above other apps.
		WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
		// Only the first popup creates the view, wake lock and keyguard lock and adds the window;
		// while it is shown, later pushes only refresh its image, texts and buttons.
		if (popupView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			popupView = inflater.inflate(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup", "layout"), null);

			// Wakelockを取得
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "jp_co_zenvanex_sdk");
			// Full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; the timer releases it
			// after 2000 * 60 = 120000 ms (two minutes) unless dismissPopup already did.
			wakeLock.acquire();

			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					timer.cancel();
				}
			};
			timer.schedule(task, 2000 * 60);

			// Keyguard
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// When the screen is locked, the popup root is painted black.
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				View viewTemp = popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup", "id"));
				viewTemp.setBackgroundColor(Color.BLACK);
			}

			// keep screen
			keyguardLock = keyguardManager.newKeyguardLock("jp_co_zenvanex_sdk");
			// The keyguard is disabled so the popup can be seen without unlocking; dismissPopup
			// re-enables it.
			keyguardLock.disableKeyguard();

			windowManager.addView(popupView, layoutParam);
			popupImageLoader = new ImageLoader();
			popupImageLoader.imageView = (ImageView) popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_icon", "id"));
		}

		// A new ImageCache is made per popup; loadImage gets the thumbnail URL, which may be null,
		// and the icon resource id.
		ImageCache imageCache = new ImageCache(this);
		popupImageLoader.loadImage(imageCache, thumbnailUrl, iconResourceId);

		TextView textName = (TextView) popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_name", "id"));
		textName.setText(title);

		TextView textMessage = (TextView) popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_text", "id"));
		textMessage.setText(message);

		Button buttonTalk = (Button) popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_positive", "id"));
		// The positive button opens the launch intent and then removes the popup; listeners are
		// replaced on every call, so they use the latest intent.
		buttonTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(launchIntent);
				dismissPopup();
			}
		});

		Button buttonCancel = (Button) popupView.findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id"));
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onUnregistered(final Context context, String registrationId) {
		CyPushAPI.onUnregistered(context, registrationId);
	}

	@Override
	protected void onRegister(final Context context, String registrationId) {
		CyPushAPI.onRegistered(context, registrationId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only when the count drops to zero is the popup torn down.
		if (CyPushNotificationsService.referenceCount.decrementAndGet() == 0)
		{
			this.dismissPopup();
		}
	}

	/**
	 * Static, so the value applies to every instance; it stays 0 until set.
	 */
	static public void setIconResourceId(int id) {
		iconResourceId = id;
	}
	
	static public int getSmallIconResourceId() {
		return smallIconResourceId;
	}
	
	static public void setSmallIconResourceId(int id) {
		smallIconResourceId = id;
	}
	
	static public int getIconResourceId() {
		return iconResourceId;
	}
	

	static public void setTitle(String title) {
		CyPushNotificationsService.title = title;
	}

	static public String getTitle() {
		return title;
	}

	/**
	 * Undoes showPopup: releases the wake lock if still held, re-enables the keyguard and removes
	 * the window. Each step checks for null first, so it can run when no popup was shown, and
	 * clearing popupView makes the next showPopup build everything afresh.
	 */
	private void dismissPopup() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (windowManager != null && popupView != null) {
			windowManager.removeView(popupView);
			popupView = null;
		}
	}
}
