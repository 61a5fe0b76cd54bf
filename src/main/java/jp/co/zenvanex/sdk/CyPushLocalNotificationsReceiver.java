/*
 * Receives the alarm broadcasts set up by scheduleLocalNotification. For actions that route as
 * Local, it makes sure PushRuntime is initialized and clears the fired alarm's PendingIntent and
 * label. It then forwards the action and envelope JSON to CyPushNotificationsService. Other
 * actions are ignored.
 */
package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CyPushLocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationRouter.NotificationType notificationAction = NotificationRouter.getNotificationType(action);

        if (notificationAction == NotificationRouter.NotificationType.Local) {
            // cancelLocalNotificationByAction reads its context from PushRuntime, so the runtime
            // is initialized first when it is not yet.
            if(!PushRuntime.initialized.get()) {
                PushRuntime.getInstance().initialize(context.getApplicationContext()); 
            }

            CyPushAPI.cancelLocalNotificationByAction(intent.getAction());

            Context appContext = context.getApplicationContext();
            Intent pushIntent = new Intent(appContext, CyPushNotificationsService.class);
            pushIntent.setAction(intent.getAction());
            pushIntent.putExtra("envelop", intent.getStringExtra("envelop"));
            // The service raises its start count itself, in onStartCommand.
            appContext.startService(pushIntent);
        }
    }
}
