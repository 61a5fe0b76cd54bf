/*
 * Wraps Logcat so that every level, errors included, is written only while a static flag is on.
 * init sets that flag from the OMOTENASHI_SDK_ENABLE_DEBUG_LOG config value and falls back to the
 * app's debuggable state; until init runs, nothing is logged.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.Log;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;

/**
 * @ingroup Utils
 * @brief LogCatへの出力を行う便利クラス.<br/>
 *
 * xmlにフラグを入れないとログ出されない可能性があるので注意
 *
 */
public class OmoteLog {
	public static Context sContext;
  /** ログ出力フラグ: true=出力する、false=出力しない */
	public static boolean sDebugFlg = false;

	/** ログ出力フラグタグ定数 */
	private static final String SETTING_KEY_ENABLE_DEBUG_LOG	= "OMOTENASHI_SDK_ENABLE_DEBUG_LOG";
	private static final String SETTING_VALUE_ENABLED			= "enabled";
	private static final String SETTING_VALUE_DISABLED			= "disabled";

	/**
	 * アプリ起動時に引数に@brief Application.getApplicationContext()をいれる
	 */
	/** ログ出力フラグの初期値を設定する(onCreate時に呼ばれるとよきかと) */
	public static void init(Context context)
	{
		sContext	= context;

		Config conf = ConfigManager.getDefaultConfig(context);
		// The value is read through Config, so a meta-data entry, the default table or a
		// DebugConfig override can each supply it.
		String isEnabledDebugLog = conf.get(SETTING_KEY_ENABLE_DEBUG_LOG);
		if (isEnabledDebugLog == null) {
			sDebugFlg = conf.isDebugMode();
		}
		else if (isEnabledDebugLog.equals(SETTING_VALUE_ENABLED)) {
			sDebugFlg = true;
		}
		else if (isEnabledDebugLog.equals(SETTING_VALUE_DISABLED)) {
			sDebugFlg = false;
		}
		else {
			// An unrecognized value such as "true" is reported through Log.e directly, so this
			// message appears even while the flag is off; the debuggable state is then used
			// instead.
			Log.e("omote_sdk",
					String.format("%s is invalid for %s. Use default setting.",
							isEnabledDebugLog, SETTING_KEY_ENABLE_DEBUG_LOG));
			
			sDebugFlg = conf.isDebugMode();
		}
	}

	/** Log出力(V) */
	public static void v(String tag, String msg)
	{
		if(sDebugFlg) Log.v(tag, msg);
	}

	/** Log出力(D) */
	public static void d(String tag, String msg)
	{
		if(sDebugFlg) Log.d(tag, msg);
	}

	/** ログ出力(I) */
	public static void i(String tag, String msg)
	{
		if(sDebugFlg) Log.i(tag, msg);
	}

	/** ログ出力(W) */
	public static void w(String tag, String msg)
	{
		if(sDebugFlg) Log.w(tag, msg);
	}

	/** ログ出力(E) */
	public static void e(String tag, String msg)
	{
		if(sDebugFlg) Log.e(tag, msg);
	}
}
