/*
 * Limits install ID reads and deletes to this app's own preferences, skipping the scan of other
 * installed packages.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;

/**
 * 自アプリのプリファレンスのみを使ってreadやdeleteをする実装
 */
public class LocalPreferencesInstallIdManager extends SharedPreferencesInstallIdManager {

	public LocalPreferencesInstallIdManager(Context context) {
		super(context);
	}

	@Override
	public String read() {
		//ローカルから読出し
		return readLocal();
	}

	@Override
	public void delete() {
		deleteLocal();
	}
}
