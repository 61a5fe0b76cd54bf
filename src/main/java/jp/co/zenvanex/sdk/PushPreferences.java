/*
 * Reads and writes the SDK's settings in one private SharedPreferences file: a generated user id,
 * the push registration id, the last envelop, and flags for notifications, the popup dialog and
 * connections. Each method opens the file anew and writes with commit, so a value is on disk by
 * the time its setter returns. Only the popup flag also consults an XML config resource, and a
 * stored value overrides it.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * SDK用SharedPreferencesの取扱クラス
 */		
public class PushPreferences {

	private final String prefsName = "com_unicon_ltd_konect_sdk_push";
	private Context context;
	
	public PushPreferences(Context context) {
		this.context = context;
	}
	
	public String getUserId() {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String USER_ID = "userId";
		boolean isExists = pref.contains(USER_ID);
		// Created once: the first call stores a random UUID, and every later call returns that
		// same value.
		if (!isExists) {
			String id = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(USER_ID, id);
			edit.commit();
		}
		return pref.getString(USER_ID, null);
	}
	
	public void setRegistrationId(String id) {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String REGISTRATION_ID = "registrationId";
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(REGISTRATION_ID, id);
		edit.commit();
	}
	
	public String getRegistrationId() {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String REGISTRATION_ID = "registrationId";
		// Empty string when no id has been stored.
		String registrationId = pref.getString(REGISTRATION_ID, "");
		
		return registrationId;
	}	

	/**
	 * 通知設定
	 */
	public void setNotificationsEnabled(boolean enabled) {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String NOTIFICATIONS_ENABLED = "notificationsEnabled";
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(NOTIFICATIONS_ENABLED, enabled);
		edit.commit();
		
		// The listener is told after the commit, so reading the setting back gives the new value.
		NotificationSettingListener callback = ServiceLocator.getNotificationSettingListener();
		callback.onNotificationSettingChanged(enabled);
	}
	
	public boolean isNotificationsEnabled() {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String NOTIFICATIONS_ENABLED = "notificationsEnabled";
		// Notifications count as enabled until they are explicitly turned off.
		boolean enabled = pref.getBoolean(NOTIFICATIONS_ENABLED, true);
		return enabled;
	}
	
	/**
	 * Envelop
	 */
	public void setEnvelop(String envelop) {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String envelopKey = "envelop";
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(envelopKey, envelop);
		edit.commit();
	}	
	
	public String getEnvelop() {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String envelopKey = "envelop";
		// Empty string when nothing has been stored.
		String envelop = pref.getString(envelopKey, "");
		return envelop;
	}
	
	/**
	 * ポップアップ通知設定
	 */
	public void setNotificationDialogEnabled(boolean enabled) {
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String NOTIFICATION_DIALOG_ENABLED = "enableNotificationDialog";
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(NOTIFICATION_DIALOG_ENABLED, enabled);
		edit.commit();
	}

	public boolean isNotificationDialogEnabled() {
		boolean enable = false;
		
		Context context = this.context;
		Map<String, String> map = XmlConfigReader.readConfig(context, PushRuntime.getResourceId("cypush_config", "xml"));
		
		String getConfigValue = map.get("EnableNotificationDialog"); 
		// Config "true" gives true and "false" gives false; a missing, empty or any other value
		// logs and leaves false.
		if ( (getConfigValue == null)
				|| getConfigValue.equals("")
				|| (!(getConfigValue.equals("true") || getConfigValue.equals("false"))) )
		{
			Log.d("CyPush","Can not get config(EnableNotificationDialog)");
			if ( getConfigValue == null || getConfigValue.equals("") )
			{
				enable = false;
			}
		}else
		{
			enable = !getConfigValue.equals("false");
		}

	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		String NOTIFICATION_DIALOG_ENABLED = "enableNotificationDialog";
		// A stored value wins over the config, e.g. config "true" after
		// setNotificationDialogEnabled(false) returns false; with nothing stored, the config
		// result stands.
		if ( pref.contains( NOTIFICATION_DIALOG_ENABLED ) )
		{
			enable = pref.getBoolean(NOTIFICATION_DIALOG_ENABLED, enable);
		}
		
		return enable;
	}
	
	/**
	 * Connection
	 */
	public void setConnectionEnabled( boolean enable ){

		String enableKey = "connectionenabled";
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(enableKey, enable);
		edit.commit();
	}

	public boolean isConnectionEnabled() {
		// Connections stay enabled unless explicitly turned off.
		boolean enable = true;
	    SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String enableKey = "connectionenabled";
		enable = pref.getBoolean(enableKey, enable);
		
		return enable;
	}
	
}
