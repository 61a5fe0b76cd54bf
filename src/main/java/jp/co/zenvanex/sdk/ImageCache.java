/*
 * Caches fetched image bytes as one file per url under the app's cache folder, and decodes them
 * back on read.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Images fetched for the popup, kept as files in the app's cache folder.
class ImageCache {

	private final File dir;

	public ImageCache(Context context) {
		dir = new File(context.getCacheDir(), "jp_co_zenvanex_sdk_images");
		dir.mkdirs();
	}

	public Bitmap get(String url) {
		File file = fileFor(url);
		// Null when the file is absent, and also when BitmapFactory cannot decode it.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void put(String url, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(fileFor(url));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private File fileFor(String url) {
		// The name is the hex of the url's hashCode, an underscore, then its length: a hash of 255
		// and a length of 20 give "ff_20".
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}
}
