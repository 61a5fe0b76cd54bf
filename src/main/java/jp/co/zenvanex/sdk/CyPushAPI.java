/*
 * Static entry point over PushRuntime, PushPreferences and ServiceLocator. initialize sets up the
 * runtime and callback; several later calls return early unless the runtime is initialized or the
 * connection-enabled preference is on. processIntent waits 100 ms, then handleLaunchIntent takes
 * either the intent stored by AppLauncherActivity or the given one and routes it by its "action"
 * extra to the remote or local callback. Local notifications are keyed by label: each label maps
 * to a broadcast action with one alarm PendingIntent, and the runtime's label set lets
 * cancelAllLocalNotification find them all.
 */
package jp.co.zenvanex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CyPushAPI {
    /**
     * One-shot value: set by AppLauncherActivity and cleared by the next handleLaunchIntent,
     * whether it was used or not.
     */
    static private Intent launchIntent = null;
    /**
     * Reset by processIntent, set by the receiver below, and read when the delayed task runs.
     */
    static boolean configurationChanged = false;
    static BroadcastReceiver configurationReceiver = null;

    public static void initialize(final Context context, final ICyPushNotificationsCallback callback) {
        try {
            // handleLaunchIntent later fetches this wrapper through ServiceLocator.getCallback.
            CallbackCommand callbackWrapper = new CallbackWrapper(callback);
            ServiceLocator.register(callbackWrapper);

            Log.i("CyPush", String.format("Notification SDK Version: %s", SdkInfo.getVersion()));

            // Runs before the connection check, which reads its context from PushRuntime.
            PushRuntime.getInstance().initialize(context);

            if (!isConnectionEnabled()) {
                Log.i("CyPush", "Push Notification: Connection is disabled.");
                return;
            }

            // Registered once, on the application context, however often initialize runs.
            if (configurationReceiver != null) {
                return;
            }

            // Records configuration changes so that processIntent can skip the delayed handling.
            configurationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {
                        configurationChanged = true;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.CONFIGURATION_CHANGED");

            context.getApplicationContext().registerReceiver(configurationReceiver, filter);
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }
    }

    protected static void setLaunchIntent(Intent i){
        launchIntent = i;
    }

    public static void onRegistered(Context appContext, String registrationId) {
        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }
        if(!PushRuntime.initialized.get()) {
            return;
        }

        try {
            PushPreferences preferences = new PushPreferences(appContext);
            // The ID is saved before the command is built, so it stays stored even if sending
            // fails.
            preferences.setRegistrationId(registrationId);

            // The command carries the current enabled preference together with the ID.
            RegisterCommand registerCommand = new RegisterCommand(registrationId, preferences.isNotificationsEnabled());

            PushRuntime.getInstance().getRequestSender().send(registerCommand, new RegistrationCallback(), 1);
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }
    }

    public static void onUnregistered(Context appContext, String registrationId) {
        if(!PushRuntime.initialized.get()) {
            return;
        }

        try {
            PushPreferences preferences = new PushPreferences(appContext);
            // Only the stored ID is cleared. No command is sent, and the connection preference is
            // not checked.
            preferences.setRegistrationId(null);
        } catch (Throwable t1) {
            CrashReporter.reportCrash(t1);
        }
    }

    public static String getSenderId(Context context) {
        String senderId = XmlConfigReader.readConfig(context, PushRuntime.getResourceId("cypush_config", "xml")).get("SenderId");

        // A missing or empty SenderId falls back to a fixed default, which processNotifications
        // compares with a message's "from" extra.
        if (senderId == null || senderId.equals("")) {
            senderId = "YOUR_SENDER_ID";
        }

        return senderId;
    }

    public static String getSdkVersionName()
    {
        return SdkInfo.getVersion();
    }

    public static void setupNotifications(Intent launchedByIntent)
    {
        if(!PushRuntime.initialized.get()) {
            return;
        }
        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }
        // A null intent goes on to register. An intent carrying START_FROM_PUSH true, as
        // AppLauncherActivity sets it, skips registration.
        if (launchedByIntent != null) {
            boolean bStartFromPush = launchedByIntent.getBooleanExtra("START_FROM_PUSH", false);
            if (bStartFromPush) {
                return;
            }
        }

        try {
            PushRuntime.getInstance().registerForNotifications();
        } catch (Throwable t1) {
            CrashReporter.reportCrash(t1);
        }
    }

    public static void setNotificationsEnabled(boolean enabled) {
        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }

        try {
            PushRuntime.getInstance().setNotificationsEnabled(enabled);
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }
    }

    public static boolean isNotificationsEnabled() {
        boolean result = false;

        try {
            // Any failure leaves the result false.
            result = PushRuntime.getInstance().isNotificationsEnabled();
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }

        return result;
    }

    // Handles the launch intent after a short delay unless the configuration changed meanwhile.
    public static void processIntent(final Intent intent) {
        if (!PushRuntime.initialized.get()) {
            return;
        }

        // Reset before posting. A configuration change within the next 100 ms sets it true, and
        // the delayed run then drops the intent.
        configurationChanged = false;
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!configurationChanged) {
                    handleLaunchIntent(intent);
                }
            }
        }, 100);
    }

    private static void handleLaunchIntent(Intent intent) {
        try {
            boolean launchByPushNotification = false;
            boolean launchByLocalNotification = false;

            // A stored launch intent takes precedence over the argument and is cleared either way,
            // so it is handled at most once.
            if (launchIntent != null){
                intent = launchIntent;
            }
            launchIntent = null;

            String action = intent.getStringExtra("action");
            NotificationRouter.NotificationType notificationType = NotificationRouter.getNotificationType(action);

            if (notificationType == NotificationRouter.NotificationType.Remote) {
                launchByPushNotification = true;
                CallbackWrapper callback = ServiceLocator.getCallback();
                String id = intent.getStringExtra("id");
                String message = intent.getStringExtra("message");

                // extra stays null when the intent lacks it or holds invalid JSON. The
                // JSONException is swallowed, so the callback still gets id and message.
                JSONObject extra = null;
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("id", id);
                    if (intent.hasExtra("extra")) {
                        extra = new JSONObject(intent.getStringExtra("extra"));
                    }
                } catch (JSONException e) {}

                callback.onRemoteNotification(id, message, extra);
            } else if (notificationType == NotificationRouter.NotificationType.Local) {
                launchByLocalNotification = true;
                
                CallbackWrapper callback = ServiceLocator.getCallback();
                // Reads the envelope written by scheduleLocalNotification. A missing key throws
                // JSONException, which the outer catch reports, and no callback fires.
                JSONObject json = new JSONObject(intent.getStringExtra("envelop"));
                String message = json.getString("message");
                String schedule_id = json.getString("schedule_id");
                // The envelope stores seconds, so for example 1500 becomes 1500000 ms for the
                // Date.
                long scheduled_at = json.getLong("scheduled_at") * 1000;
                String label = json.getString("label");
                callback.onLocalNotification(schedule_id, label, new Date(scheduled_at), message);
            }
        } catch (Throwable t) {
            CrashReporter.reportCrash(t);
        }
    }

    public static boolean processNotifications(Context appContext, Intent intent) {
        if(!PushRuntime.initialized.get()) {
            return false;
        }

        try {
            String from = intent.getStringExtra("from");

            // Only messages from the configured sender are forwarded to the service. The method
            // returns false in every path, whether it forwarded or not.
            boolean isSdkNotification = getSenderId(appContext).equals(from);
            if (isSdkNotification) {
                Context context = appContext.getApplicationContext();
                Intent pushIntent = new Intent(context, CyPushNotificationsService.class);
                pushIntent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
                // The incoming "message" extra becomes the service's "envelop" extra.
                pushIntent.putExtra("envelop", intent.getStringExtra("message"));
                context.startService(pushIntent);
            }

            return false;
        } catch (Throwable t1) {
            CrashReporter.reportCrash(t1);
        }

        return false;
    }

    /**
     * Schedule a local notification after the given delay.
     * @param message Message
     * @param msec Delay in milliseconds from now
     * @param label Notification label
     * @param notificationId Notification ID
     */
    public static void scheduleLocalNotificationByMsec(String message, long msec, String label, int notificationId) {
        long current = new Date().getTime();
        // For example, msec 60000 schedules the alarm one minute after the current wall-clock
        // time.
        current += msec;
        scheduleLocalNotification(message, new Date(current), label, notificationId);
    }

    public static void scheduleLocalNotification(String message, Date triggerAt, final String label, int notificationId) {
        Context context = PushRuntime.getInstance().getContext().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        JSONObject envelop = new JSONObject();
        try {
            envelop.put("label", label);
            // Stored in whole seconds, so milliseconds are dropped: a trigger of 1234567 ms is
            // later reported as 1234000 ms.
            envelop.put("scheduled_at", triggerAt.getTime() / 1000);
            envelop.put("schedule_id", UUID.randomUUID().toString());

            // Cancels any existing alarm for the same label first and removes the label from the
            // set; the end of this method adds it back, so each label keeps at most one alarm.
            cancelLocalNotification(label);

            envelop.put("message", message);
            envelop.put("notification_id", notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String actionName = LocalNotificationActions.getActionName(label);

        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(actionName);
        intent.putExtra("message", message);
        String envelopString = envelop.toString();
        intent.putExtra("envelop", envelopString);

        // Request code 1 plus the label's action identify the PendingIntent. FLAG_CANCEL_CURRENT
        // replaces any earlier one with the same action, so the new extras take effect.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt.getTime(), pending);

        PushPreferences preferences = new PushPreferences(context);
        // cancelLocalNotification later checks this stored envelope to choose its result.
        preferences.setEnvelop(envelopString);
        PushRuntime.getInstance().getLocalLabels().add(label);
    }

    /**
     * Called by CyPushLocalNotificationsReceiver when an alarm fires. It cancels the PendingIntent
     * and drops the label but does not touch AlarmManager.
     */
    static void cancelLocalNotificationByAction(String action) {
        Context context = PushRuntime.getInstance().getContext().getApplicationContext();

        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(action);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);

        if (pending != null) {
            pending.cancel();
        }

        String label = LocalNotificationActions.getLabel(action);
        PushRuntime.getInstance().getLocalLabels().remove(label);
    }

    /**
     * Returns true only when an alarm PendingIntent existed and a stored envelope is present. The
     * label leaves the set in every case.
     */
    public static boolean cancelLocalNotification(String label) {
        Context context = PushRuntime.getInstance().getContext().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String actionName = LocalNotificationActions.getActionName(label);

        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(actionName);

        PushRuntime.getInstance().getLocalLabels().remove(label);

        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);

        if (pending != null) {
            pending.cancel();
            alarmManager.cancel(pending);

            PushPreferences preferences = new PushPreferences(context);
            String envelop = preferences.getEnvelop();
            if (envelop != null) {
                return true;
            }
        }

        return false;
    }

    public static void cancelAllLocalNotification() {
        Set<String> labels = PushRuntime.getInstance().getLocalLabels();

        synchronized(labels) {
            // Iterates over an array copy because each cancelLocalNotification call removes its
            // label from this same set. The loop variable holds labels.
            for (String actionName : labels.toArray(new String[0])) {
                cancelLocalNotification(actionName);
            }
        }
    }

    public static void setEnableNotificationDialog(boolean enable) {
        try {
            PushRuntime.getInstance().setNotificationDialogEnabled(enable);
        } catch (Throwable t1) {
            CrashReporter.reportCrash(t1);
        }
    }

    public static boolean isEnableNotificationDialog() {
        boolean result = false;

        try {
            result = PushRuntime.getInstance().isNotificationDialogEnabled();
        } catch (Throwable t1) {
            CrashReporter.reportCrash(t1);
        }

        return result;
    }

    public static void setReceiveNotificationsCallback(IReceiveNotificationsCallback receiveNotificationsCallback) {
        PushRuntime.getInstance().setReceiveNotificationsCallback(receiveNotificationsCallback);
    }

    /** 
     * Enable or disable the connection to the cypush server.
     * @param isEnabled Enable or disable the connection to the cypush server.
     */
    public static void setConnectionEnabled(boolean isEnabled) {
        // Read by isConnectionEnabled, which initialize, onRegistered, setupNotifications and
        // setNotificationsEnabled consult.
        Context context = PushRuntime.getInstance().getContext().getApplicationContext();
        PushPreferences preferences = new PushPreferences(context);
        preferences.setConnectionEnabled(isEnabled);
    }

    public static boolean isConnectionEnabled() {
        Context context = PushRuntime.getInstance().getContext().getApplicationContext();
        PushPreferences preferences = new PushPreferences(context);
        return preferences.isConnectionEnabled();
    }
}
