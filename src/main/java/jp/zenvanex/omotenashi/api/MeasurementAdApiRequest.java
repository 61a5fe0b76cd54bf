/*
 * Records an ad tap by POSTing the ad ID along with the basic parameters. On success it reads a
 * redirect URI from the JSON response and opens it with an ACTION_VIEW intent. sendMeasurementAd
 * sets adId on a new instance before doSend, and buildRequest later reads it from that field.
 */
package jp.zenvanex.omotenashi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告タップを計測するAPI<br>
 * 計測成功時にリダイレクト先のURLを開く
 */
public class MeasurementAdApiRequest extends AbstractApiRequest {
	/**
	 * エンドポイント名
	 */
	private static final String ENDPOINT = "/MeasurementAd";

	/** 広告ID */
	private int adId;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public MeasurementAdApiRequest(Context context) {
		super(context);
	}

	/**
	 * 広告タップ計測を実行する
	 * 
	 * @param activity
	 *            Activity
	 * @param adId
	 *            広告ID
	 */
	public static void sendMeasurementAd(Activity activity, int adId) {
		MeasurementAdApiRequest request = new MeasurementAdApiRequest(activity);
		request.adId = adId;

		request.doSend();
	}

	/**
	 * 基本的なAPIのパラメータに加え、Httpを呼ぶ準備をする
	 */
	@Override
	public void buildRequest() {
		request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context,
				SERVER_URL, ENDPOINT));
		List<NameValuePair> params = buildBasicParams();
		// The ID is sent as its decimal text; adId 42 becomes AD_ID=42.
		params.add(new BasicNameValuePair("AD_ID", String.valueOf(adId)));
		try {
			((HttpEntityEnclosingRequestBase) request)
					.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// An encoding failure only prints the stack trace and leaves the request without an
			// entity.
			e.printStackTrace();
		}
	}

	/**
	 * リダイレクト先のURLにブラウザを起動する。
	 * 
	 * @param response
	 *            HttpResponseの中身
	 */
	@Override
	public void onRequestSuccess(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// getString throws JSONException when redirect is absent, and the catch below then
			// prints the trace without starting any intent.
			String uri = jsonObject.getString("redirect");
			OmoteLog.i("omote_sdk", "リダイレクトURI：" + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			context.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports true so the base class treats this request as synchronous.
	 */
	@Override
	protected boolean isSync() {
		return true;
	}
}
