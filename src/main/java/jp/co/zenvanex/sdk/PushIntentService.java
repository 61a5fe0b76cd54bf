/*
 * Dispatches a started intent by its action. A REGISTRATION answer goes to onRegister,
 * onUnregistered or onError, and a RECEIVE message goes to onMessage. Other actions do nothing. It
 * always returns START_NOT_STICKY, so the system does not restart the service with a null intent
 * after killing it.
 */
package jp.co.zenvanex.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

// Hands the device push service's registration answers and messages to the subclass.
public abstract class PushIntentService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			// registration_id is checked before unregistered, and that before error; with none of
			// them present, onError gets the error extra, possibly null.
			if (registrationId != null) {
				onRegister(context, registrationId);
			} else if (intent.getStringExtra("unregistered") != null) {
				// The unregister answer carries no id, so the id stored in PushPreferences is
				// passed on.
				onUnregistered(context, new PushPreferences(context).getRegistrationId());
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		}
		return START_NOT_STICKY;
	}

	protected abstract void onRegister(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	// The sender ids that registerForNotifications asks the push service for.
	protected abstract String[] getSenderIds(Context context);
}
