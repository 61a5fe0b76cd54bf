package jp.zenvanex.omotenashi.id;

/**
 * InstallIdの読み書きを受け持つクラスのインターフェース.<br/>
 * このクラスはJavaDoc表示範囲外とする.
 */
public interface InstallIdManger {

	/**
	 * インストールIDの読み込み
	 * @return インストールID
	 */
	public String read();

	/**
	 * インストールIDの保存
	 * @param installId インストールID
	 */
	public void write(String installId);

	/**
	 * インストールIDの保存をした旨の記録
	 */
	public void writeStatus();

	/**
	 * 保存をした旨の状態の取得
	 * @return 保存の状態
	 */
	public boolean getStatus();

	/**
	 * インストールIDの削除
	 */
	public void delete();

}
