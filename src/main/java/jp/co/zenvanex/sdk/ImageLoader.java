package jp.co.zenvanex.sdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Shows an image from a url in imageView: the default image until it is fetched (or when there is no url).
class ImageLoader {

	/**
	 * Must be set before loadImage.
	 */
	ImageView imageView;

	public void loadImage(final ImageCache cache, final String url, int defaultResId) {
		// No url means no cache lookup and no fetch.
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// With no default set by the app, the layout's own placeholder stays.
		if (defaultResId != 0) {
			imageView.setImageResource(defaultResId);
		}
		if (url == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					// Read back from the cached file, so what is shown is decoded the same way as
					// a cache hit.
					cache.put(url, fetch(url));
				} catch (IOException e) {
					// A failed fetch leaves the default image.
					return null;
				}
				return cache.get(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// onPostExecute runs on the main thread, where the view may be touched.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}

	private static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
