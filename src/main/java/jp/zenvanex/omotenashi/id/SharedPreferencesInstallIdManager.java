/*
 * Persists an install ID in the app's private shared preferences, with a separate boolean status
 * flag beside it. Both keys depend on whether the app is debuggable, so debuggable and release
 * builds keep separate entries. Reads go through a static cache, then local preferences, then a
 * scan of every installed package's same-named preferences; an ID found elsewhere is copied
 * locally and cached. Delete blanks the local entry and then walks the same package list. Every
 * key lookup calls isDebugMode again.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * インストールIDをプレファレンスを使って読み書きを処理する実装 (デフォルト動作)<br/>
 * <br/>
 * 保存先を変えたい場合はこのクラスを継承して読み書きの処理を差し替える
 */
public class SharedPreferencesInstallIdManager implements InstallIdManger {

	public SharedPreferencesInstallIdManager(Context context) {
		this.context = context;
	}

	/**
	 * Installid固有のkey名が返ってくる.
	 * 本メソッドをオーバーライドすれば、keyを変更できる.<br/>
	 * ReadやWriteの処理を上書きする際などにはそれらも参照するので、key名が統一されているので良いと思う。
	 * @return key
	 */
	protected String getInstallIdKey() {
		Config conf = ConfigManager.getDefaultConfig(context);
		// An ID written by a debuggable build is not seen by a release build of the same package,
		// and the reverse.
		if (conf.isDebugMode()) {
			return "OMOTENASHI_INSTALL_ID_DEV";
		}
		else {
			return "OMOTENASHI_INSTALL_ID";
		}
	}

	/**
	 * ステータスkey名が返ってくる.
	 * @return key
	 */
	private String getStatusFlagKey() {
		Config conf = ConfigManager.getDefaultConfig(context);
		if (conf.isDebugMode()) {
			return "OMOTENASHI_STATUS_FLG_DEV";
		}
		else {
			return "OMOTENASHI_STATUS_FLG";
		}
	}

	/**
	 * Installidのキャッシュ.<br/>
	 * この値がnull以外の場合はキャッシュを返す。
	 */
	protected static String _cachedId = null;

	/** コンテキスト */
	protected Context context;

	/**
	 * 自身のアプリのプリファレンスからInstallIdを読み込む.
	 * @return InstallId. 保存されていない場合null
	 */
	protected String readLocal() {
		String myId;
		// The static cache is shared by every instance and subclass, so once set it is returned
		// without reading preferences again.
		if (_cachedId != null) {
			myId = _cachedId;
		}
		else {
			// 自身のアプリ内にInstallID保存されていないかの確認
			SharedPreferences myPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			// An empty string means absent: both a missing key and a value blanked by
			// deleteInstallId come back as "", which is turned into null here and left uncached.
			myId = myPref.getString(getInstallIdKey(), "");
			if (!myId.equals("")) {
				_cachedId = myId;
			}
			else {
				myId = null;
			}
		}
		return myId;
	}

	/**
	 * {@inheritDoc}<br/>
	 * プリファレンスからの読込処理<br/>
	 * 本メソッドをオーバーライドすれば、保存先を変更できる.<br/>
	 * 同一アプリに保存があれば、そちらを使う。<br/>
	 * その後、他のパッケージに保存済のInstallIDがあるかを確認する。
	 * @return InstallId
	 */
	@Override
	public String read() {
		String retid = readLocal();
		String str;

		// ここまできて、installIdが取得できない場合、各パッケージのPrefを探して回る
		if (retid == null || retid.equals("")) {
			// Packages are tried in list order and the first nonempty ID is returned, so when
			// several packages hold different IDs the result depends on that order.
			List<ApplicationInfo> appInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);  

			for (ApplicationInfo info : appInfoList) {
				Context ctxt;

				try {
					// A package whose context cannot be created is logged and skipped, and the
					// scan goes on with the next one.
					ctxt = context.createPackageContext(info.packageName,Context.CONTEXT_IGNORE_SECURITY);
					SharedPreferences pref = ctxt.getSharedPreferences(info.packageName, Context.MODE_PRIVATE);
					str = pref.getString(getInstallIdKey(), "");

					if ( !str.equals("") ) {
						// write clears the cache, so _cachedId has to be assigned after it, or the
						// found ID would not stay cached.
						write(str); // パッケージ間でのpref共有の為
						_cachedId = str;
						return str;
					}
				} catch (PackageManager.NameNotFoundException e) {
					OmoteLog.e("SharedPref", e.getLocalizedMessage());
				}
			}
			return null;
		}
		return retid;
	}

	/**
	 * {@inheritDoc}<br/>
	 * プリファレンスへの書き込み処理<br/>
	 * 本メソッドをオーバーライドすれば、保存先を変更できる.
	 * @param installId インストールID
	 */
	@Override
	public void write(String installId) {
		// The cache is dropped rather than set, so the next readLocal reloads the stored value
		// from preferences.
		_cachedId = null;
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(getInstallIdKey(), installId);
		e.commit();
	}

	/**
	 * {@inheritDoc}<br/>
	 * プリファレンスを所持済みフラグとする.<br/>
	 * 本メソッドは{@link #read()}のオーバーライドをし、InstallIDからではなく、フラグから取得判定を行う場合に使用する
	 */
	@Override
	public void writeStatus() {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(getStatusFlagKey(), true);
		e.commit();
	}

	/**
	 * {@inheritDoc}<br/>
	 * 所持済みフラグを取得する.<br/>
	 * 本メソッドは{@link #read()}のオーバーライドをし、InstallIDからではなく、フラグから取得判定を行う場合に使用する
	 * @return 保存の状態
	 */
	@Override
	public boolean getStatus() {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Reads false when the flag was never written or was reset by a delete.
		boolean flg = pref.getBoolean(getStatusFlagKey(), false);
		return flg;
	}

	/**
	 * 自身のアプリのプリファレンスからInstallIdとフラグを削除する.<br/>
	 * 本メソッドは{@link #read()}と{@link #write(String)}同様、リソースの操作をしているので、
	 * 保存先が必要でない場合にはオーバーライドして処理をなくす必要がある。
	 */
	protected void deleteLocal() {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		deleteInstallId(pref.edit());
		// The cache is cleared after the preferences are blanked, so a following read finds "" and
		// treats the ID as absent.
		_cachedId = null;
	}

	/**
	 * InstallIdを削除する
	 */
	@Override
	public void delete() {
		// Local entries go first, then each installed package's preferences are blanked under this
		// app's key names.
		deleteLocal();

		// 各アプリのpref内へも到達して削除
		List<ApplicationInfo> appInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);  

		for (ApplicationInfo info : appInfoList) {
			Context ctxt;
			try {
				ctxt = context.createPackageContext(info.packageName,Context.CONTEXT_IGNORE_SECURITY);
				SharedPreferences pref = ctxt.getSharedPreferences(info.packageName, Context.MODE_PRIVATE);
				deleteInstallId(pref.edit());
			} catch (PackageManager.NameNotFoundException e) {
				OmoteLog.e("SharedPref", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * InstallIdとフラグを削除して空にする.
	 * @param editor
	 */
	private void deleteInstallId(SharedPreferences.Editor editor) {

		// Values are blanked, giving an empty ID and a false flag, rather than removed; readLocal
		// and getStatus both read these as absent.
		editor.putString(getInstallIdKey(), "").commit();
		editor.putBoolean(getStatusFlagKey(), false).commit();
	}
}
