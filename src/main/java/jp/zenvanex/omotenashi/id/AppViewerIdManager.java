/*
 * Stores, reads and removes the AppViewerId under one key, in the preferences file named after the
 * app package. Each instance holds only the Context, so separate instances see the same value.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>AppViewerId(URLから取得したアプリ内のビューアID)の保存・取得・削除を行うクラス.</p>
 * 値はプリファレンスにだけ持つので、getInstanceは呼ぶたびにそれを読み書きするインスタンスを返す.<br/>
 * 本クラスはJavadoc表示範囲外とする.
 */
public class AppViewerIdManager
{
	/**
	 * インスタンスを取得する.
	 * @param context コンテキスト
	 */
	public static AppViewerIdManager getInstance(Context context)
	{
		return new AppViewerIdManager(context);
	}

	private AppViewerIdManager(Context context)
	{
		mContext = context;
	}

	/**
	 * AppViewerIdを取得する.
	 * @return AppViewerId. 保存されていない場合は空文字列
	 */
	public String getAppViewerId() {
		// An ID that has never been set reads as an empty string.
		return getPreference().getString(KEY, "");
	}

	/**
	 * AppViewerIdを保存する.
	 * @param appViewerId AppViewerId
	 */
	public void setAppViewerId(String appViewerId) {
		// commit writes before returning, so a request built right after this sees the value.
		getPreference().edit().putString(KEY, appViewerId).commit();
	}

	/**
	 * AppViewerIdを削除する.
	 */
	public void deleteAppViewrId() {
		getPreference().edit().remove(KEY).commit();
	}

	// メンバ変数
	private static final String KEY								= "OMOTENASHI_APP_VIEWER_ID";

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
