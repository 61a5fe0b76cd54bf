/*
 * Answers configuration lookups from the app manifest's meta-data first and from a static table of
 * defaults second. Meta-data is fetched through PackageManager and kept, together with each string
 * found, in static caches shared by all instances in the process. The default table can be changed
 * at runtime through set, which affects every instance, but a key present in meta-data still wins.
 * It also reports whether the host app was built debuggable.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 設定値を返すConfig実装クラス.
 * <p>
 * マネージャーから{@link ConfigManager#getDefaultConfig(Context)}で取得して使ってください。<br/>
 * 尚、特に理由のない場合、マニフェストのmeta-dataに持つ値は直接参照せずにこのクラスを経由して取得してください。<br/>
 *
 * </p>
 *
 */
public class DefaultConfig implements Config {

	/** metadataからの設定値取得用キャッシュ */
	private static Map<String, String> cachedPair = new ConcurrentHashMap<String, String>();

	/** metadataからの設定値取得用のキャッシュ */
	private static ApplicationInfo cachedInfo = null;

	/** デフォルト設定値のCollection */
	public static final Map<String, String> m = new ConcurrentHashMap<String, String>(){

		private static final long serialVersionUID = 6137533681099709619L;
		{
			// Defaults are stored as strings, so callers must parse numeric values such as these
			// two timeouts themselves.
			put("HTTP_CONNECTION_TIMEOUT", "5000");
			put("HTTP_SO_TIMEOUT", "1000");
			put("OMOTENASHI_SDK_VERSION", SdkVersion.GetSdkVersion());
			put("OMOTENASHI_SDK_EDITION", SdkVersion.GetSdkEdition());
		};
	};

	/**
	 * @param context コンテキスト
	 */
	public DefaultConfig(Context context) {
		this.context = context;
	}

	/**
	 * 設定値を返します。<br/>
	 *
	 * <p>マニフェストのmeta-dataにkeyに対応する値が設定されている場合、その値を返します。<br/>
	 * そうでない場合、デフォルト設定値のCollectionに対応する値を含んでいれば、デフォルト値を返します。</p>
	 */
	@Override
	public String get(String key) {
		// For a key present both in the manifest and in the default table, the manifest string is
		// the one returned.
		String val = getFromManifest(key);
		if (val == null) {
			val = m.get(key);
		}
		return val;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>デフォルト設定値のCollectionに値を設定します。<br/>
	 * meta-dataに同じkeyの値がある場合、そちらが優先されます。</p>
	 */
	@Override
	public void set(String key, String value) {
		m.put(key, value);
	}

	/**
	 * MetaDataの値のキャッシュを取得する.
	 * @param key キー
	 * @return 設定値.設定値が存在しなければ、nullを返す.
	 */
	private String getFromManifest(String key)
	{
		try {

			// The ApplicationInfo is static, so whichever instance first loads it fills it for
			// every later lookup in the process.
			if (cachedInfo == null) {	// 初回だけ取得し、以後はキャッシュした値を使う。
				cachedInfo = context.getPackageManager().getApplicationInfo
						(context.getPackageName(), PackageManager.GET_META_DATA);
			}
		} catch (PackageManager.NameNotFoundException e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}

		String val;

		if(cachedPair != null)
		{
			val = cachedPair.get(key);
			if ( val != null ) return val;
		}

		// Bundle.getString yields null for meta-data that is not a string; only found values are
		// cached, so a missing key is looked up again on each call.
		val = cachedInfo.metaData == null ? null : cachedInfo.metaData.getString(key);


		if( val != null) {
			OmoteLog.d("omote_sdk", "getFromManifest(" + key + ") -> " + val);
			cachedPair.put(key, val);
		}

		return val;
	}

	@Override
	public boolean isDebugMode()
	{
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo app = null;
		
		try {
			app = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("omote_sdk", "sDebugFlg can’t get application infomation");
		}
		
		// The answer comes from the FLAG_DEBUGGABLE bit of the app's flags, which follows the
		// build's debuggable setting rather than ConfigManager's debug mode.
		if ((app.flags & ApplicationInfo.FLAG_DEBUGGABLE)==ApplicationInfo.FLAG_DEBUGGABLE) {
			return true;
		} else {
			return false;
		}
		
	}


	/** コンテキスト */
	private Context context;
}
