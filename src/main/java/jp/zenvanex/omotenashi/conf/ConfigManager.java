package jp.zenvanex.omotenashi.conf;

import android.content.Context;

/**
 * 設定値を取得するConfigオブジェクトを生成・管理するクラス.
 */
public class ConfigManager {

	/**
	 * 各種設定値を返すConfigオブジェクトを取得する.
	 * @param context コンテキスト
	 * @return 設定値を返すConfigオブジェクト
	 */
	public static Config getDefaultConfig(Context context) {
		// The flag is read on every call, so setModeDebug affects only Config objects created
		// after it.
		if (isModeDebug) {
			return new DebugConfig(context);
		} else {
			return new DefaultConfig(context);
		}
	}

	/**
	 * デバッグモードを設定する.
	 * @param isModeDebug trueにするとデバッグモード、falseにするとリリースモードで動作する
	 */
	public static void setModeDebug(boolean isModeDebug) {
		ConfigManager.isModeDebug = isModeDebug;
	}

	/** true:デバッグモード, false:リリースモード(デフォルト) */
	private static boolean isModeDebug = false;

}
