/*
 * Gives BaseNotificationsReceiver the fully qualified class name of CyPushNotificationsService as
 * its service name.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;

public class CyPushNotificationsReceiver extends BaseNotificationsReceiver {
    @Override
    protected String getServiceName(Context context) {
        return CyPushNotificationsService.class.getName();
    }
}
