package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands what the device's push service broadcasts (registration answers, messages) to the service that getServiceName names.
public abstract class BaseNotificationsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A copy keeps the broadcast's action and extras; the class name makes it an explicit
		// start of the app's own service.
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, getServiceName(context));
		context.startService(serviceIntent);
	}

	protected abstract String getServiceName(Context context);
}
