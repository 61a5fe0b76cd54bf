/*
 * Bridges a Cocos2d-x native layer to the SDK: static entry points called from C++ forward to the
 * API classes. Most senders post their work to the Android main thread through a new Handler on
 * the main Looper, so the native caller returns at once. setSharedContext must run before any
 * entry point that reads sharedContext. The ad calls also need setCocos2dxThreadHandler, whose
 * handler carries ad results back to the GL thread and supplies the Activity for tap measurement.
 * Queries such as the install ID, API mode, ad height and file path run synchronously on the
 * caller's thread.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.api.ConversionApiRequest;
import jp.zenvanex.omotenashi.api.EventApiRequest;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.LtvApiRequest;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.PushNotificationApi;
import jp.zenvanex.omotenashi.api.SessionApiRequest;
import jp.zenvanex.omotenashi.conf.SdkVersion;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

public class OmotenashiCocos2dx {

	/** C++の広告クラスのコールバック関数を呼ぶメソッド */
	public static native void nativeAdApiCallback(AdInfo[] adInfo, long pAdLink);

	/** アプリケーションコンテキスト */
	private static Context sharedContext;

	/** cocos2dx GL Thread用ハンドラ */
	private static Cocos2dxThreadHandler cocosHandler;

	/**
	 * Besides storing the context, this initialises OmoteLog with it, so call it first.
	 */
	public static void setSharedContext(final Context context) {
		sharedContext = context;
		OmoteLog.init(context);
	}
	
	public static void setCocos2dxThreadHandler(final Cocos2dxThreadHandler cocosHandler) {
		OmotenashiCocos2dx.cocosHandler = cocosHandler;
	}

	// ****************************
	// ここからOmotenashiのメソッドの呼び出し
	// ****************************
	/**
	 * コンバージョン計測
	 * @param appViewerId AppViewerId(無い場合はnullを指定)
	 */
	public static void omoteSendConversion(final String appViewerId) {
		// The Runnable captures appViewerId, null included, and runs later on the main thread, so
		// this returns before the conversion is sent.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ConversionApiRequest.sendConversion(sharedContext, appViewerId);
			}
		});
	}

	/**
	 * InstallId取得
	 */
	public static String omoteGetInstallId() {
		// Runs on the caller's thread and reads only the shared-preferences store; the Local
		// variant is not exposed here.
		return InstallIdApi.getInstallId(sharedContext);
	}

	/**
	 * 起動計測
	 */
	public static void omoteSendSession() {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				SessionApiRequest.sendSession(sharedContext);
			}
		});
	}

	/**
	 * LTV計測(コンバージョンポイントを指定)
	 * @param cvPoint コンバージョンポイント
	 */
	public static void omoteSendLtv(final int cvPoint) {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				LtvApiRequest.sendLtv(sharedContext, cvPoint);
			}
		});
	}

	/**
	 * LTV計測の追加パラメータを設定する
	 * @param key キー
	 * @param value バリュー
	 */
	public static void omoteAddParameter(final String key, final String value) {
		// Posted to the same main-thread queue as omoteSendLtv, so a parameter added before a send
		// call is staged before that send runs.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				LtvApiRequest.addParam(key, value);
			}
		});
	}	
	
	/**
	 * イベント計測
	 * @param order_id 注文ID
	 * @param sku SKU
	 * @param price 購入価格
	 * @param quantity 購入量
	 * @param currency 通貨
	 */
	public static void omoteSendEvent(final int eventId, final String action,
			final String label, final String order_id, final String sku,
			final String item_name, final double price, final int quantity, final String currency){
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Every argument was captured as a final value when the call was made and is
				// forwarded unchanged.
				EventApiRequest.sendEvent(sharedContext, eventId, action, label, order_id, sku,
					item_name, price, quantity, currency);
			}
		});
	}

	/**
	 * プッシュ通知開封計測
	 * @param uid UID
	 * @param message メッセージ
	 * @param customData カスタムデータ
	 */
	public static void sendLaunchFromNotification(
			String uid, String message, JSONObject customData) {
		// Unlike the other senders, this one is not posted and runs on the caller's thread.
		PushNotificationApi.sendLaunchFromNotification(sharedContext, uid, message, customData);
	}

	/**
	 * 登録ID送信
	 * @param registrationId レジストレーションID
	 */
	public static void sendUidAndToken(final String registrationId) {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				PushNotificationApi.sendUidAndToken(sharedContext, registrationId);
			}
		});
	}

	/**
	 * AppViewerId削除
	 */
	public static void deleteAppViewerId() {
		// Runs synchronously on the caller's thread.
		AppViewerIdManager.getInstance(sharedContext).deleteAppViewrId();
	}

	// *****************************
	// 広告関係
	// *****************************

	/**
	 * 画面の幅に合わせたバナーの縦幅を返す
	 * @return 画面の幅に合わせたバナーの縦幅
	 */
	public static int omoteGetAdHeight() {
		// 100 is passed to DisplayUtil.getAdHeight as is; the result is logged and then returned.
		int bannerHeight = DisplayUtil.getAdHeight(sharedContext, 100);
		OmoteLog.i("omote_sdk", "bannerHeight:" + bannerHeight);
		return bannerHeight;
	}

	/**
	 * @return 現時点のSDKのバージョンを返す。
	 */
	public static String omoteGetSdkVersion() {
		return SdkVersion.GetSdkVersion();
	}

	/**
	 * API通信の有効/無効を設定する
	 * @param enabled 有効化するか
	 */
	public static void omoteSetRequestEnabled(final boolean enabled) {
		// The flag is set on a new ApiRequestMode instance, and sendSession and sendLtv each check
		// it through their own new instances.
		ApiRequestMode mode = new ApiRequestMode(sharedContext);
		mode.setEnabled(enabled);
	}

	/**
	 * API通信の有効/無効を取得する
	 */
	public static boolean omoteIsRequestEnabled() {
		ApiRequestMode mode = new ApiRequestMode(sharedContext);
		return mode.isEnabled();
	}

	/**
	 * プッシュ通知を受け取れるかどうかの情報を送信します。
	 * @param isEnable 通知を受け取れるかどうか
	 */
	public static void sendIsEnablePush(final boolean isEnable) {
		// Posted like the other senders, so it is queued in call order behind them on the main
		// thread.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				PushNotificationApi.sendIsEnablePush(sharedContext, isEnable);
			}
		});
	}

	/**
	 * Runs the ad request on the main thread and passes type, position and showId straight to
	 * AdLinkApiRequest.showAd; the listener delivers the result to nativeAdApiCallback.
	 */
	public static void omoteShowAd(
			final String type, final String position, final int showId, final long pointer) {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AdLinkApiRequest.AdApiListener apiListener = new AdLinkApiRequest.AdApiListener() {
					@Override
					public void onRequestSuccess(final AdInfo[] info) {
						// Without a GL thread handler, the ad result is logged and dropped, and
						// the native callback never runs.
						if (cocosHandler == null) {
							OmoteLog.e("omote_sdk", "Cocos2d-x GL Thread Handler is null!");
							return;
						}
						// The native callback must run on the Cocos2d-x GL thread, so it goes
						// through cocosHandler and not the UI thread; pointer is passed back
						// unchanged.
						cocosHandler.post(new Runnable() {
							@Override
							public void run() {
								nativeAdApiCallback(info, pointer);
							}
						});
					}
				};
				AdLinkApiRequest.showAd(sharedContext, type, position, showId, apiListener);
			}
		});
	}

	public static void omoteMeasurementAd(final int adId) {
		// This needs setCocos2dxThreadHandler to have been called first; if cocosHandler is null,
		// this throws. It is not posted, so the request starts on the caller's thread.
		MeasurementAdApiRequest.sendMeasurementAd(cocosHandler.getBehindActivity(), adId);
	}

	public static String omoteGetFileFullPath(final String url) {
		// Returns whatever cache path ImageFileCacheManager computes for url; it is logged but not
		// checked here.
		String path = ImageFileCacheManager.getFileFullPath(sharedContext, url);
		OmoteLog.i("omote_sdk", "java path = " + path);
		return path;
	}

	/**
	 * Supplied by the Cocos2d-x host: post must run its Runnable on the GL thread, and
	 * getBehindActivity supplies the Activity that omoteMeasurementAd hands to sendMeasurementAd.
	 */
	public interface Cocos2dxThreadHandler {
		public void post(Runnable runnable);
		public Activity getBehindActivity();
	}
}
