package jp.zenvanex.omotenashi.conf;

/**
 * 設定値を取得・設定するインターフェース.
 * {@link ConfigManager#getDefaultConfig(android.content.Context)}で取得して使う.
 */
public interface Config {

	/**
	 * 設定値を返す.
	 * @param key キー
	 * @return 設定値.存在しなければnull
	 */
	public String get(String key);

	/**
	 * 設定値を設定する.
	 * @param key キー
	 * @param value 値
	 */
	public void set(String key, String value);

	/**
	 * デバッグモードで動作しているかを返す.
	 * @return デバッグモードならtrue
	 */
	public boolean isDebugMode();
}
