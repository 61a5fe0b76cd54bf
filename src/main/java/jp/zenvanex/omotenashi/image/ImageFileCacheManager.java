/*
 * Caches ad images as files. getFileFullPath names each file by the MD5 of the URL's UTF-8 bytes,
 * inside a folder in the app cache directory. saveImage downloads the URL only when that file is
 * absent. Two calls with the same URL therefore share one file.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 広告画像をファイルにキャッシュするクラス.<br/>
 * 画像はURLごとに、キャッシュディレクトリ内のURLのMD5の名前のファイルに保存する.
 */
public class ImageFileCacheManager {

	/** キャッシュディレクトリ名 */
	private static final String CACHE_DIR = "omotenashi_images";

	/**
	 * URLの画像を保存するファイルのフルパスを返す.
	 * @param context コンテキスト
	 * @param url 画像のURL
	 * @return ファイルのフルパス
	 */
	public static String getFileFullPath(Context context, String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// %032x keeps leading zeros, so every name is 32 hex characters. Without it, a digest
			// starting with a zero byte would give a shorter name.
			name = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new RuntimeException(e);
		}
		return new File(new File(context.getCacheDir(), CACHE_DIR), name).getAbsolutePath();
	}

	/**
	 * URLの画像をダウンロードしてファイルに保存する.保存済みなら何もしない.<br/>
	 * 通信するのでUIスレッドの外で呼ぶこと.
	 * @param context コンテキスト
	 * @param url 画像のURL
	 * @throws IOException 取得・保存の失敗
	 */
	public static void saveImage(Context context, String url) throws IOException {
		File file = new File(getFileFullPath(context, url));
		// An existing file is kept as it is, with no check against the server.
		if (file.exists()) return;

		byte[] data = EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		// The folder is created on the first save; mkdirs does nothing if it already exists.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
