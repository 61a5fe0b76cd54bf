/*
 * Stores an on/off switch for the SDK's network traffic in the app's private shared preferences,
 * reading it as on when nothing was saved. Each change is also passed on to the push SDK side. An
 * instance holds only a Context, so all instances read and write the same stored value.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zenvanex.omotenashi.common.PushSdkAccessor;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * <p>Omotenashi 通信制御クラス.</p>
 * 本クラスはJavadoc表示範囲外とする.
 */
public class ApiRequestMode
{
	/**
	 * コンストラクタ
	 * @param context
	 */
	public ApiRequestMode(Context context)
	{
		mContext = context;
	}

	/**
	 * Omotenashi 通信の有効/無効を取得する.
	 * @return ON/OFF 通信有効の場合true.
	 */
	public boolean isEnabled() {
		return getPreference().getBoolean(KEY, true);
	}
	/**
	 * Omotenashi 通信の有効/無効を設定する.
	 * @param isEnabled ON/OFFフラグ  通信有効の場合true.
	 */
	public void setEnabled(boolean isEnabled) {
		SharedPreferences pref = getPreference();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY, isEnabled);
		// commit writes synchronously, so isEnabled sees the new value as soon as this method
		// returns.
		editor.commit();

		/** PushSdkへの通信有効無効伝搬 */
		PushSdkAccessor.setPushSdkConnectionEnabled(isEnabled);

		OmoteLog.i("omote_sdk", String.format("Omotenashi 通信の設定を %s に切り替えました。",
		        (isEnabled ? "ON" : "OFF")));
	}

	// メンバ変数
	private static final String KEY								= "OMOTENASHI_API_REQUEST_ENABLED";

	// 内部変数
	private Context mContext;

	/**
	 * プリファレンスをまとめて取得する.
	 */
	private SharedPreferences getPreference()
	{
		return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
	}
}
