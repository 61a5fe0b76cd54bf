/*
 * Layers a process-wide map of override values over the DefaultConfig lookups, so a value set
 * through setValue wins over both meta-data and the default table until resetAllValue clears it.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 設定値を返すConfig実装クラス。デバッグ用の値を返すことが出来る.
 */
public class DebugConfig extends DefaultConfig {

	/** デバッグ用設定値を格納するCollection */
	private static Map<String, String> debugValue = new ConcurrentHashMap<String, String>();

	public DebugConfig(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>デバッグ用設定値のCollectionに対応する値を含む場合、デバッグ用設定値を返します。<br/>
	 * 含まない場合、{@link DefaultConfig}の実装を用いて値を返します。</p>
	 */
	@Override
	public String get(String key) {
		// A stored override is returned as is; only a key with no override falls through to the
		// manifest-then-default lookup.
		String val = debugValue.get(key);
		if (val == null) {
			val = super.get(key);
		}
		return val;
	}

	/**
	 * アプリ実行時にmetaDataの設定値を上書きするデバッグ用メソッド.
	 * @param key 上書きするkey
	 * @param value 上書きする値
	 */
	public static void setValue(String key, String value) {
		// Overrides take effect only while ConfigManager is in debug mode, since otherwise it
		// hands out a plain DefaultConfig.
		debugValue.put(key, value);
	}

	/**
	 * アプリ実行時にデバッグ用設定値を初期化するデバッグ用メソッド.
	 */
	public static void resetAllValue() {
		debugValue.clear();
	}
}
