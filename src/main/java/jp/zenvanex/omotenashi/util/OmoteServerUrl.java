/*
 * Picks the server base URL: debuggable apps may override it through the
 * DEV_OMOTENASHI_SDK_SERVER_URL config value and otherwise get the staging constant, while other
 * apps always get the production constant.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;

/**
 * 設定情報に応じて適切なURLを取得するクラス
 *
 */
public final class OmoteServerUrl {

	/** Omotenashi本番サーバーURL */
	private static final String SERVER_URL_PROD  = "https://service.example/api/v1";
	/** Omotenashiステージングサーバ */
	private static final String SERVER_URL_DEBUG = "https://stg.service.example/api/v1";

	/**
	 * コンストラクタ.
	 */
	private OmoteServerUrl() {
	}
	
	/**
	 * 設定情報に応じて適切なURLを取得する.
	 * 
	 * @param context
	 * @return URL
	 */
	public static String getUrl(Context context) {
		final Config config = ConfigManager.getDefaultConfig(context);
		final boolean isDebugMode = config.isDebugMode();
		
		if (isDebugMode) {
			// The override is read only in debuggable builds, so setting it in a release build has
			// no effect.
			String url = config.get("DEV_OMOTENASHI_SDK_SERVER_URL");
		
			if (url != null) return url;
		}
		
		return isDebugMode
			 ? SERVER_URL_DEBUG
			 : SERVER_URL_PROD;
	}

}
