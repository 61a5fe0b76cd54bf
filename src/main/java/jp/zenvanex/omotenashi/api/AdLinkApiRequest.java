/*
 * Fetches the ads for one slot. showAd checks the API mode, fills a new request with type,
 * position and slot group ID, and sends it. buildRequest turns those values into a form-encoded
 * POST to /AdLink, added after the basic parameters. onRequestSuccess parses the ads array into
 * AdInfo objects, downloads each image to the file cache on a worker thread, then posts the whole
 * array to the listener on the main looper. A failed image download is only logged, so the
 * listener still gets every parsed ad.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告情報を取得するAPI<br>
 * 広告画像をファイルキャッシュに保存してから、UIスレッドでリスナに広告情報を渡す
 */
public class AdLinkApiRequest extends AbstractApiRequest {

	/**
	 * エンドポイント名
	 */
	private static final String ENDPOINT = "/AdLink";

	/**
	 * 広告情報の取得完了を受け取るリスナ
	 */
	public interface AdApiListener {
		void onRequestSuccess(AdInfo[] info);
	}

	/**
	 * These are set by showAd before doSend, then read by buildRequest and onRequestSuccess.
	 */
	private String type;
	private String position;
	private int showId;
	private AdApiListener listener;

	public AdLinkApiRequest(Context context) {
		super(context);
	}

	/**
	 * 広告情報を取得する
	 *
	 * @param context コンテキスト
	 * @param type 広告タイプ "POPUP", "ICON", "BANNER"
	 * @param position 表示位置
	 * @param showId 広告枠グループID
	 * @param listener 画像の保存後にUIスレッドで呼ばれるリスナ
	 */
	public static void showAd(Context context, String type, String position, int showId, AdApiListener listener) {
		// When the mode is off, nothing is sent and the listener is never called.
		ApiRequestMode mode = new ApiRequestMode(context);
		if (!mode.isEnabled()) {
			OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、広告を取得しません。");
			return;
		}
		AdLinkApiRequest request = new AdLinkApiRequest(context);
		request.type = type;
		request.position = position;
		request.showId = showId;
		request.listener = listener;
		request.doSend();
	}

	@Override
	public void buildRequest() {
		request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
		List<NameValuePair> params = buildBasicParams();
		params.add(new BasicNameValuePair("AD_TYPE", type));
		params.add(new BasicNameValuePair("POSITION", position));
		params.add(new BasicNameValuePair("SHOW_ID", String.valueOf(showId)));
		// An encoding failure is only logged rather than thrown.
		try {
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	/**
	 * 応答 {"ads": [{"id": 広告ID, "url": 画像URL}, ...]} を読み、画像を保存してからリスナを呼ぶ
	 */
	@Override
	public void onRequestSuccess(String response) {
		final AdInfo[] infos;
		try {
			// A missing key or a wrong type in any entry aborts the whole response, so no ads are
			// kept and the listener is not called. An empty ads array gives a zero-length AdInfo
			// array, which still reaches the listener.
			JSONArray ads = new JSONObject(response).getJSONArray("ads");
			infos = new AdInfo[ads.length()];
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				infos[i] = new AdInfo(ad.getInt("id"), ad.getString("url"));
			}
		} catch (JSONException e) {
			OmoteLog.e("omote_sdk", e.getMessage());
			return;
		}
		// 画像のダウンロードはUIスレッドの外で行う
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Downloads run one after another, so with two ads the listener waits for both
				// saves, whether they succeed or fail.
				for (AdInfo info : infos) {
					try {
						ImageFileCacheManager.saveImage(context, info.URL);
					} catch (Exception e) {
						OmoteLog.w("omote_sdk", "広告画像の取得に失敗しました：" + info.URL + " " + e);
					}
				}
				// Posting to the main looper lets the listener touch the UI. It runs once, after
				// the loop, with all the infos.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onRequestSuccess(infos);
					}
				});
			}
		}).start();
	}
}
