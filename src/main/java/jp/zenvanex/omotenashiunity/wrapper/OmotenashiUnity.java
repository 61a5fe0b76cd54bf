/*
 * Exposes the SDK to Unity as static calls. initialize or setSharedContext stores an application
 * context in a static field, and most later calls pass that field to the API classes, so one of
 * the two has to run first. The send and add methods post their work to the main looper and return
 * at once. showAd and showAdAutoSize return an AdViewPromise straight away and post an ad request.
 * On success they build a popup, icon column, banner, scrolling banner row or vertical icon
 * scroller, which is added to the activity on the main thread only while the promise's remove has
 * not been called. A single banner re-requests itself every minute on the same promise, and the
 * static mClicked flag, shared by the icon and banner click listeners, drops repeat taps for five
 * seconds.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.api.ConversionApiRequest;
import jp.zenvanex.omotenashi.api.EventApiRequest;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.LtvApiRequest;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.SessionApiRequest;
import jp.zenvanex.omotenashi.conf.SdkVersion;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * Unity用Wrapperクラス。
 * 
 * おもてなしSDKのAPIを簡単にUnity側で使用する為のものです。
 * 直接、Unityで使用します。
 *
 */
public class OmotenashiUnity {

	////////////////////////////////////
	// 定数定義
	/// 広告タイプ_ポップアップ
	public static final String ADTYPE_POPUP = "POPUP";
	/// 広告タイプ_アイコン
	public static final String ADTYPE_ICON = "ICON";
	/// 広告タイプ_バナー
	public static final String ADTYPE_BANNER = "BANNER";
	/// 広告タイプ_縦スクロールアイコン
	public static final String ADTYPE_VSCROLL_ICON = "VSCROLL_ICON";
	
	/// バナーの広告表示位置_画面下部
	public static final String AD_BANNER_BOTTOM = "BOTTOM";
	/// バナーの広告表示位置_画面上部
	public static final String AD_BANNER_TOP = "TOP";
	/// バナーの広告表示位置_画面左部
	public static final String AD_BANNER_LEFT = "LEFT";
	/// バナーの広告表示位置_画面右部
	public static final String AD_BANNER_RIGHT = "RIGHT";
	/// バナーの広告表示位置_画面中央
	public static final String AD_BANNER_CENTER = "CENTER";
	/// バナーの広告表示位置_画面左下部
	public static final String AD_BANNER_BOTTOM_LEFT = "BOTTOM_LEFT";
	/// バナーの広告表示位置_画面右下部
	public static final String AD_BANNER_BOTTOM_RIGHT = "BOTTOM_RIGHT";
	/// バナーの広告表示位置_画面左上部
	public static final String AD_BANNER_TOP_LEFT = "TOP_LEFT";
	/// バナーの広告表示位置_画面右上部
	public static final String AD_BANNER_TOP_RIGHT = "TOP_RIGHT";

	/// アイコンの広告表示位置_左下
	public static final String AD_ICON_BOTTOM_LEFT = "BOTTOM_LEFT";
	/// アイコンの広告表示位置_右下
	public static final String AD_ICON_BOTTOM_RIGHT = "BOTTOM_RIGHT";
	/// アイコンの広告表示位置_左上
	public static final String AD_ICON_TOP_LEFT = "TOP_LEFT";
	/// アイコンの広告表示位置_右上
	public static final String AD_ICON_TOP_RIGHT = "TOP_RIGHT";
	
	////////////////////////////////////
	// メンバ変数

	// 共有コンテキスト
	private static Context mSharedContext;
	
	// バナーを取得し直して表示するまでの間隔(ミリ秒)
	private static final long BANNER_RELOAD_INTERVAL = 60 * 1000;

	// クリックイベントチェック用のフラグ
	// 短期間に発行されるクリックイベントの重複通知を抑止するためのフラグです。
    static boolean mClicked = false;
	
	////////////////////////////////////
	// メソッド

	/**
	 * おもてなしSDKを初期化します。
	 * 
	 * <p>アプリケーションコンテキストのキャッシュを行います。</p>
	 * 
	 * @param activity アクティビティ
	 */
	public static void initialize(Activity activity) {
		// Storing the application context instead of the Activity keeps this static field from
		// holding on to an Activity after it is destroyed.
		setSharedContext(activity.getApplicationContext());
	}
	
	/**
	 * 内部で受け取ったコンテキストを保持します。
	 * 
	 * @param context コンテキスト
	 */
	public static void setSharedContext( Context context ) {
		// Calling this again replaces the context for every method that reads mSharedContext; the
		// logger is initialized with the same context.
		mSharedContext = context;
		OmoteLog.init(mSharedContext);
	}

	/**
	 * コンバージョンを送信します。
	 * 
	 * @param appViewerId URLから取得したAppViewerIdです。
	 */
	public static void sendConversion(final String appViewerId) {
		// Posting to the main looper makes the call return immediately and run the request later
		// on the UI thread; posts made from one thread run in the order they were made.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ConversionApiRequest.sendConversion(mSharedContext, appViewerId);
			}
		});
	}

	/**
	 * インストールIDを取得します。
	 * 
	 * @return インストールIDを文字列で返します。
	 */
	public static String getInstallId() {
		// Runs on the calling thread, unlike the send methods, and returns whatever InstallIdApi
		// gives for the shared context.
		return InstallIdApi.getInstallId(mSharedContext);
	}
	
	/**
	 * ローカルからインストールIDを取得します。
	 * 
	 * @return ローカルに保存されているインストールID
	 */
	public static String getInstallIdLocal() {
		return InstallIdApi.getInstallIdLocal(mSharedContext);
	}
	
	/**
	 * SDKのバージョンを取得します。
	 * 
	 * @return SDKバージョン
	 */
	public static String getSdkVersion() {
		return SdkVersion.GetSdkVersion();
	}
	
	public static String getSdkEdition() {
		return SdkVersion.GetSdkEdition();
	}

	/**
	 * インストールIDを削除します。
	 * 
	 * ローカル保存されているインストールIDを削除します。
	 */
	public static void deleteInstallId() {
		// Runs immediately on the calling thread, so it is not ordered against any send still
		// waiting in the main looper queue.
		InstallIdApi.deleteInstallId(mSharedContext);
	}
	
	/**
	 * AppViewerIdを削除する。
	 * 
	 * ローカル保存されているAppViewerIdを削除します。
	 */
	public static void deleteAppViewerId() {
		AppViewerIdManager.getInstance(mSharedContext).deleteAppViewrId();
	}
	
	/**
	 * セッションを送信します。
	 */
	public static void sendSession() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				SessionApiRequest.sendSession(mSharedContext);
			}
		});
	}
	
	/**
	 * LTVを送信します。
	 * 
	 * @param cvPoint 設定値
	 */
	public static void sendLtv(final int cvPoint) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// cvPoint is captured when sendLtv is called and sent when the posted task runs.
				LtvApiRequest.sendLtv(mSharedContext, cvPoint);
			}
		});
	}
	
	/**
	 * パラメータを追加する。
	 * 
	 * @param key  (例)player_level
	 * @param value　(例) 30
	 */
	public static void addParameter(final String key, final String value) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Parameters go through the same main looper queue as sends, so an addParameter
				// followed by sendLtv from the same thread is applied before that send runs.
				LtvApiRequest.addParam(key, value);
			}
		});
	}
	
	/**
	 * イベントを送信する。
	 * 
	 * @param eventId			イベントID
	 * @param action			イベントに対する Action
	 * @param label				イベントに対するラベル 
	 * @param orderId			注文ID 
	 * @param sku 				SKU商品コード
	 * @param itemName			商品名 
	 * @param price 			商品金額 
	 * @param quantity 			購入数 
	 * @param currency 			通貨設定
	 */
	public static void sendEvent(
			final int eventId, final String action,final String label,final String orderId,final String sku,final String itemName,final double price,final int quantity,final String currency) {
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// All nine arguments are captured at call time; the event is sent later, when the
				// posted task runs on the UI thread.
				EventApiRequest.sendEvent(mSharedContext, eventId, action, label, orderId, sku, itemName, price, quantity, currency);
			}
		});
		
	}
	
	/**
	 *  バナー広告の高さを取得します。
	 * 
	 * @return バナーの高さ
	 */
	public static int getAdHeight() {
		// Computed on the calling thread from the shared context with 100 passed to DisplayUtil;
		// the result is logged before it is returned.
		int bannerHeight = DisplayUtil.getAdHeight(mSharedContext, 100);
		OmoteLog.i("omote_sdk", "bannerHeight:"+ bannerHeight);
		return bannerHeight;
	}
	
	/**
	 * 広告を表示させます。
	 * 
	 * 広告の対象となる AdViewPromise を返します。
	 * 
	 * @param activity アクティビティを渡します
	 * @param type 広告のタイプ "POPUP", "ICON", "BANNER", "VSCROLL_ICON"
	 * @param position アイコン・バナー共通で表示位置を指定する。
	 * @param showId  広告枠グループID
	 * @param sizeType 縦スクロールアイコンの場合、表示領域の高さに含めるアイコンの数
	 * @return 対象の広告の AdViewPromise
	 */
	public static AdViewPromise showAd(Activity activity, String type, String position , int showId,int sizeType) {
		// A density of 1.0 keeps ad bitmaps at their decoded size and is the only value for which
		// showPopup builds a popup.
		return showAdSub(activity,type,position,showId,sizeType,1.0f);
		
	}
	
	
	/**
	 * 画面密度に合わせて広告を表示させます。
	 * 
	 * 広告の対象となる AdViewPromise を返します。
	 * 
	 * @param activity アクティビティを渡します
	 * @param type 広告のタイプ "POPUP", "ICON", "BANNER", "VSCROLL_ICON"
	 * @param position アイコン・バナー共通で表示位置を指定する。
	 * @param showId  広告枠グループID
	 * @param sizeType 縦スクロールアイコンの場合、表示領域の高さに含めるアイコンの数
	 * @return 対象の広告の AdViewPromise
	 */
	public static AdViewPromise showAdAutoSize(Activity activity, String type, String position , int showId,int sizeType) {
		// The display density scales every icon and banner bitmap, e.g. 2.0 turns a 100x50 image
		// into 200x100; at any density other than 1.0 a POPUP request shows nothing.
		float density = DisplayUtil.getDensity(mSharedContext);
		return showAdSub(activity,type,position,showId,sizeType,density);
		
	}
	
	
	/**
	 * おもてなしSDKの通信の有効・無効を設定します。
	 * @param isEnabled trueで通信を有効、falseで通信を停止
	 */
	public static void setRequestEnabled(boolean isEnabled) {
		// A new ApiRequestMode over the shared context is built on every call here and in
		// isRequestEnabled; nothing is cached in this class.
		ApiRequestMode mode = new ApiRequestMode(mSharedContext);
		mode.setEnabled(isEnabled);
	}
	
	/**
	 * おもてなしSDKの通信が有効かどうかを取得します。
	 * 
	 * @return 通信可能なモードであればtrue
	 */
	public static boolean isRequestEnabled() {
		ApiRequestMode mode = new ApiRequestMode(mSharedContext);
		return mode.isEnabled();
	}
	
	/**
	 * 広告表示のサブルーチン
	 */
	public static AdViewPromise showAdSub(Activity activity, String type, String position , int showId,int sizeType,final float density) {
		//プロミスで広告の表示・非表示を調整する。
		AdViewPromise pms = new AdViewPromise();

		//表示実行
		return showAdSubSub(activity, type, position,  showId, sizeType, density,pms);
	}

	/**
	 * Issues one ad request and routes its result to a view builder. It is also where the banner
	 * reload re-enters, passing back the promise it already holds, so the caller's promise keeps
	 * controlling every reloaded banner.
	 */
	public static AdViewPromise showAdSubSub(final Activity activity,final String type,final String position,final int showId,final  int sizeType,final  float density, final AdViewPromise pms) {
		//広告情報の取得時に呼ばれるリスナ
		AdLinkApiRequest.AdApiListener listener = new AdLinkApiRequest.AdApiListener() {

			// Holds the caller's promise so every builder below resolves and checks the same
			// object that showAdSubSub returns.
			public AdViewPromise promise = pms;
			
			@Override
			public void onRequestSuccess(AdInfo[] adInfoArray) {

				// Both early returns leave the promise unresolved and, for a banner reload, end
				// the reload cycle because no new reload gets scheduled.
				if( adInfoArray == null ) {
					OmoteLog.w("omote_sdk", "広告情報がnullです。処理を中止します。");
					return;
				}
				if( adInfoArray.length == 0 ) {
					OmoteLog.w("omote_sdk", "広告情報が空です。処理を中止します。");
					return;
				}
				OmoteLog.i("omote_sdk", "広告情報受取り完了：TYPE = " + type );

				// type is matched against the constants exactly, so a lower-case or misspelled
				// type only logs the warning below.
				if ( type.equals(ADTYPE_POPUP) ) {
					promise.setType(ADTYPE_POPUP);
					showPopup(activity, adInfoArray, density,promise);
				}
				else if ( type.equals(ADTYPE_ICON) ) { 
					promise.setType(ADTYPE_ICON);
					showIcon(activity, adInfoArray, position, density,promise);
				}
				else if ( type.equals(ADTYPE_BANNER) ) { 
					promise.setType(ADTYPE_BANNER);
					//広告情報が複数ある場合は並べて表示する
					if( adInfoArray.length > 1){
						showBannerIconArray(activity, adInfoArray, position, density,promise);
					}
					else{
						// type, showId and sizeType are passed on only so showBanner can repeat
						// this same request after BANNER_RELOAD_INTERVAL.
						showBanner(activity, adInfoArray, position, density,promise, type,showId,sizeType);
					}
				}
				else if ( type.equals(ADTYPE_VSCROLL_ICON) ) { 
					promise.setType(ADTYPE_VSCROLL_ICON);
					showVScrollIcon(activity, adInfoArray, position, density,promise,sizeType);  
				}
				else {
					OmoteLog.w("omote_sdk", "不明な広告タイプです：TYPE = " + type );

				}
			}
		};

		//表示実行
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				
				String requestType = type;
				//縦スクロールアイコンはアイコン広告として取得する
				if( type.equals(ADTYPE_VSCROLL_ICON)) {
					// The server is asked for ordinary icons, while the listener still sees the
					// original VSCROLL_ICON type and picks the vertical scroller.
					requestType = ADTYPE_ICON;
				}
				// The request starts from the UI thread, and its result arrives in the listener
				// above.
				AdLinkApiRequest.showAd(activity, requestType, position, showId , listener);
			}
		});
		// Returned before the request has even been issued, so the caller can call remove at any
		// time; every later step checks isRemoveCalled.
		return pms;
	}



	private static void showPopup(final Activity activity,AdInfo[] array,float density, final AdViewPromise promise) {
		// Passed unchanged to PopupAd as its third argument.
		float screenRate = 0.9f;

		// Exact comparison with 1.0: showAdAutoSize on a device whose density is not exactly 1.0
		// never reaches the dialog code.
		if( density == 1.0 ) {

			//AdInfo取得
			final AdInfo popupAdInfo = array[0];

			// アクティビティ情報取得
			//-------------------------------------------------------------
			DisplayMetrics dm = new DisplayMetrics();

			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 画像ファイル取得
			//-------------------------------------------------------------
			final PopupAd popupAd = new PopupAd(
					activity,
					BitmapFactory.decodeFile(ImageFileCacheManager.getFileFullPath(mSharedContext, popupAdInfo.URL)),
					screenRate);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Locking the promise makes the removed check, resolve and show one step with
					// respect to other code that synchronizes on the same promise.
					synchronized (promise) {
						if (promise.isRemoveCalled() == false) {
							final Dialog dialog = new Dialog(activity);
							// The dialog is handed to the promise before it is shown, so the
							// promise already holds it by the time it appears.
							promise.resolve(dialog);
							
							// タイトルを非表示にします。
							dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

							// A color of 0 gives a fully transparent window background, so only
							// the PopupAd content is visible.
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

							// This comes after requestFeature, which Android requires to be called
							// before any content is set.
							dialog.setContentView(popupAd);
							// Tapping the ad reports a click for its ID and closes the dialog;
							// unlike the icon and banner views, this listener has no mClicked
							// guard.
							popupAd.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									MeasurementAdApiRequest.sendMeasurementAd(activity, popupAdInfo.ID);
									dialog.dismiss();
								}
							});

							popupAd.setOnCloseButtonClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.dismiss();
								}
							});

							dialog.show();
						}
					}
				}
			});

		}
	}


	/**
	 * Lays out one image per decodable ad in a vertical column pinned to a screen corner, over the
	 * activity's whole content area.
	 */
	private static void showIcon(final Activity activity,AdInfo[] array,String position , float density, final AdViewPromise promise) {
		//排他処理
		if( promise.isRemoveCalled() ) {
			OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
			return;
		}

		// RelativeLayout を作成 .setGravity にて表示位置切り替え ------------------------------------------------
		final RelativeLayout layout = new RelativeLayout(activity);

		//排他処理
		promise.resolve(layout);

		int positionValue;
		// Any position other than the four corner strings, e.g. "BOTTOM", falls back to
		// bottom-left.
		if ( position.equals(AD_ICON_BOTTOM_LEFT) )				positionValue = Gravity.BOTTOM | Gravity.LEFT;		//位置切り替え
		else if ( position.equals(AD_ICON_BOTTOM_RIGHT) )		positionValue = Gravity.BOTTOM | Gravity.RIGHT;
		else if ( position.equals(AD_ICON_TOP_LEFT) )			positionValue = Gravity.TOP | Gravity.LEFT;
		else if ( position.equals(AD_ICON_TOP_RIGHT) )			positionValue = Gravity.TOP | Gravity.RIGHT;
		else													positionValue = Gravity.BOTTOM | Gravity.LEFT;		//デフォルト
		layout.setGravity(positionValue);

		// LinearLayout を作成 -> ImageView:src=広告画像 を追加 ---------------------------------------------------
		final LinearLayout ll = new LinearLayout(activity);
		ll.setLayoutParams( new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT) );
		ll.setOrientation( LinearLayout.VERTICAL );				// 縦並び

		final ArrayList<ImageView>  imageViews = new ArrayList<ImageView>();
		for ( final AdInfo info: array ) {
			// Images that fail to decode are skipped, so the column may hold fewer views than
			// there are ads, or none.
			final Bitmap icon_bitmap = decodeAdBitmap(info, density);
			if( icon_bitmap == null) {
				continue;
			}
			ImageView iv = new ImageView(activity);
			iv.setImageBitmap(icon_bitmap);
			//リスナ
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// mClicked is static and shared by every icon and banner listener, so one tap
					// blocks taps on all of them for 5000 ms; only the tap that set the flag posts
					// its reset.
					if ( OmotenashiUnity.mClicked == false ) {
						OmotenashiUnity.mClicked = true;
						MeasurementAdApiRequest.sendMeasurementAd(activity, info.ID);
						// onClick runs on the UI thread, so this Handler binds to the main looper.
						Handler clickResetHandler = new Handler();
						clickResetHandler.postDelayed( new Runnable() {
							public void run() {
								OmotenashiUnity.mClicked = false;
							}
						}, 5000);
					}
				}
			});
			imageViews.add(iv);
			ll.addView(iv);
		}
		layout.addView(ll);

		//メインスレッドで表示
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				//排他処理
				synchronized( promise ) {
					if( promise.isRemoveCalled() == false ) {
						// The MATCH_PARENT layout covers the whole content area, and its gravity
						// moves the column into the chosen corner.
						activity.addContentView(layout, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
						for ( final ImageView  i: imageViews ) {
							// Each ImageView received LinearLayout params when added to ll, which
							// is why the cast holds; the gap here is a fixed 5 px, not scaled by
							// density as in the other builders.
							ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) i.getLayoutParams();
							if( marginParams != null  ){
								//最後のImageViewはスキップする。
								if( i != imageViews.get(imageViews.size()-1)){
									//最後のImageViewを除いたImageViewに対してのみBottomMarginを設定
									marginParams.bottomMargin = 5;
								}
							}
						}
					}
				}
			}
		});
	}

	//複数のバナー広告を横スクロールで並べて表示する
	private static void showBannerIconArray(final Activity activity,final AdInfo[] array,final String position,final float density, final AdViewPromise promise){
		//排他処理
		if( promise.isRemoveCalled() ) {
			OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
			return;
		}

		// Same flow as showIcon, except the views form a horizontal row that scrolls on its own.
		final RelativeLayout layout = new RelativeLayout(activity);

		//排他処理
		promise.resolve(layout);
		// Banner positions go through bannerGravity, where unknown values fall back to
		// bottom-centre.
		layout.setGravity(bannerGravity(position));

		// LinearLayout を作成 -> ImageView:src=広告画像 を追加 ---------------------------------------------------
		final LinearLayout ll = new LinearLayout(activity);
		ll.setLayoutParams( new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT) );
		ll.setOrientation( LinearLayout.HORIZONTAL );			// 横並び

		// 画面の幅を取得
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point dispSize = new Point();
		// The display width in pixels decides how many repeated passes the loop below needs.
		display.getSize(dispSize);
		int screenWidth = dispSize.x;

		boolean bFirst= true;
		// Example: density 2.0 gives a 10 px gap, counted in viewWidth and set as each view's
		// right margin once shown.
		final int iconMargin=(int) (5.0 * density);
		int viewWidth = 0;
		int loopWidth = 0;
		final ArrayList<ImageView>  imageViews = new ArrayList<ImageView>();
		//1周目で広告一巡分の幅を求め、スクロールしてもとぎれないように広告を繰り返し並べる
		do {
			// Each pass decodes and appends every ad again. Example: two 100 px images at density
			// 1 (gap 5) on a 1080 px screen make one pass of 210, so loopWidth is 210 and passes
			// repeat until viewWidth reaches 2*210+1080 = 1500, giving 8 passes and 1680 px.
			for ( final AdInfo info: array ) {
				final Bitmap icon_bitmap = decodeAdBitmap(info, density);
				if( icon_bitmap == null) {
					continue;
				}
				ImageView iv = new ImageView(activity);
				iv.setImageBitmap(icon_bitmap);
				//リスナ
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if ( OmotenashiUnity.mClicked == false ) {
							OmotenashiUnity.mClicked = true;
							MeasurementAdApiRequest.sendMeasurementAd(activity, info.ID);
							Handler clickResetHandler = new Handler();
							clickResetHandler.postDelayed( new Runnable() {
								public void run() {
									OmotenashiUnity.mClicked = false;
								}
							}, 5000);
						}
					}
				});
				imageViews.add(iv);
				ll.addView(iv);
				viewWidth += icon_bitmap.getWidth() + iconMargin;
			}
			if(bFirst == true){
				//広告一巡分の幅をループの幅とする
				loopWidth = viewWidth;
				bFirst = false;
				// No image decoded: there is nothing to repeat.
				if( loopWidth == 0 ){
					break;
				}
			}
		} while( viewWidth < loopWidth * 2 + screenWidth );//ループ終了
		// Zero width means no image decoded; the layout stays resolved in the promise but is never
		// added to the activity.
		if( viewWidth > 0 ){
			// HorizontalScrollView を作成
			final HorizontalScrollViewForIconArray scrollView = new HorizontalScrollViewForIconArray(activity);
			scrollView.addView(ll);
			scrollView.setHorizontalScrollBarEnabled(false);
			// The scroll view is given the width of one pass of ads.
			scrollView.setLoopWidth( loopWidth );
			layout.addView(scrollView);

			//メインスレッドで表示
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					//排他処理
					synchronized( promise ) {
						if( promise.isRemoveCalled() == false ) {
							activity.addContentView(layout, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
							for ( final ImageView  i: imageViews ) {
								ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) i.getLayoutParams();
								if( marginParams != null  ){
									//最後のImageViewはスキップする。
									if( i != imageViews.get(imageViews.size()-1)){
										//最後のImageViewを除いたImageViewに対してのみRightMarginを設定
										marginParams.rightMargin = iconMargin;
									}
								}

							}
							// Auto-scroll starts only after the row is in the activity and the
							// gaps are set.
							scrollView.startAutoScroll();
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the first ad as a single banner and, while the promise has not been removed, repeats
	 * the same request every BANNER_RELOAD_INTERVAL (60 000 ms).
	 */
	private static void showBanner(final Activity activity,AdInfo[] array,final String position , final float density, final AdViewPromise promise, final String type, final int showId, final int sizeType) {
		//排他処理
		if( promise.isRemoveCalled() ) {
			OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
			return;
		}

		// Further entries never reach this method, since more than one ad is routed to
		// showBannerIconArray.
		final AdInfo banner = array[0];
		final Bitmap banner_bitmap = decodeAdBitmap(banner, density);
		// A failed decode returns before any reload is scheduled, so the reload cycle ends here.
		if( banner_bitmap == null) {
			return;
		}

		final RelativeLayout layout = new RelativeLayout(activity);
		layout.setGravity(bannerGravity(position));

		ImageView iv = new ImageView(activity);
		iv.setImageBitmap(banner_bitmap);
		//リスナ
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( OmotenashiUnity.mClicked == false ) {
					OmotenashiUnity.mClicked = true;
					MeasurementAdApiRequest.sendMeasurementAd(activity, banner.ID);
					Handler clickResetHandler = new Handler();
					clickResetHandler.postDelayed( new Runnable() {
						public void run() {
							OmotenashiUnity.mClicked = false;
						}
					}, 5000);
				}
			}
		});
		layout.addView(iv);

		//メインスレッドで表示
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized( promise ) {
					if( promise.isRemoveCalled() == false ) {
						// On a reload the promise already reports a view, and removeSub is called
						// before the new layout is added and resolved.
						if( promise.isExistView() == true ) {
							promise.removeSub();
						}
						activity.addContentView(layout,new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
						promise.resolve(layout);		// Layout は resolve 済みにするのでここで設定
					}
				}
			}
		});

		//一定時間後に同じプロミスでバナーを取得し直して表示する
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//排他処理
				synchronized( promise ) {
					if( promise.isRemoveCalled() == false ) {
						// Each reload issues a new request. A single-ad response calls showBanner
						// again, which schedules the next reload, so the cycle lasts until remove
						// is called or a response does not reach showBanner.
						OmotenashiUnity.showAdSubSub(activity, type, position,  showId, sizeType, density,promise);
					}
				}
			}
		}, BANNER_RELOAD_INTERVAL);
	}

	//広告画像をファイルキャッシュから読み込み、画面密度に合わせて拡大縮小する
	private static Bitmap decodeAdBitmap(AdInfo info, float density) {
		// Reads the cached file for the ad URL; when it is missing or cannot be decoded, the URL
		// is logged and null is returned.
		Bitmap tmp_bitmap = BitmapFactory.decodeFile(getFileFullPath(info.URL));
		if( tmp_bitmap == null) {
			OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" +  info.URL  );
			return null;
		}
		if(density == 1.0f){
			return tmp_bitmap;
		}
		// Sizes are truncated to int, so a 100x50 image becomes 150x75 at density 1.5 and 262x131
		// at 2.625; filtering is off.
		return Bitmap.createScaledBitmap(tmp_bitmap,
				(int) (tmp_bitmap.getWidth() * density),
				(int) (tmp_bitmap.getHeight() * density), false);
	}

	//バナーの表示位置を Gravity に変換する
	private static int bannerGravity(String position) {
		// Positions are matched exactly; anything else, including "BOTTOM", gives bottom-centre.
		if ( position.equals(AD_BANNER_TOP) )					return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		else if ( position.equals(AD_BANNER_LEFT) )				return Gravity.CENTER_VERTICAL | Gravity.LEFT;
		else if ( position.equals(AD_BANNER_RIGHT) )			return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		else if ( position.equals(AD_BANNER_CENTER) )			return Gravity.CENTER;
		else if ( position.equals(AD_BANNER_BOTTOM_LEFT) )		return Gravity.BOTTOM | Gravity.LEFT;
		else if ( position.equals(AD_BANNER_BOTTOM_RIGHT) )		return Gravity.BOTTOM | Gravity.RIGHT;
		else if ( position.equals(AD_BANNER_TOP_LEFT) )			return Gravity.TOP | Gravity.LEFT;
		else if ( position.equals(AD_BANNER_TOP_RIGHT) )		return Gravity.TOP | Gravity.RIGHT;
		else													return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;	//デフォルト
	}

	//縦スクロール形式のアイコン広告を表示する
	private static void showVScrollIcon(final Activity activity,AdInfo[] array ,String position  , float density, final AdViewPromise promise, int sizeType) {
		//排他処理
		if( promise.isRemoveCalled() ) {
			OmoteLog.w("omote_sdk", "すでに remove() が呼ばれているので表示を中止します。");
			return;
		}
		
		// A non-positive sizeType becomes 1, so the visible area always holds at least one icon.
		if ( sizeType <= 0 ) {
			sizeType = 1;
		}


		// RelativeLayout を作成 .setGravity にて表示位置切り替え ------------------------------------------------
		final RelativeLayout layout = new RelativeLayout(activity);
		
		//排他処理
		promise.resolve(layout);
		
		int positionValue;
		// AD_BANNER_BOTTOM_LEFT and AD_ICON_BOTTOM_LEFT hold the same string, so this mapping
		// matches showIcon, including its bottom-left default.
		if ( position.equals(AD_BANNER_BOTTOM_LEFT) )			positionValue = Gravity.BOTTOM | Gravity.LEFT;		//位置切り替え
		else if ( position.equals(AD_ICON_BOTTOM_RIGHT) )		positionValue = Gravity.BOTTOM | Gravity.RIGHT;
		else if ( position.equals(AD_ICON_TOP_LEFT) )			positionValue = Gravity.TOP | Gravity.LEFT;
		else if ( position.equals(AD_ICON_TOP_RIGHT) )			positionValue = Gravity.TOP | Gravity.RIGHT;
		else													positionValue = Gravity.BOTTOM | Gravity.LEFT;		//デフォルト
		layout.setGravity(positionValue);

		// LinearLayout を作成 -> ImageView:src=広告画像 を追加 ---------------------------------------------------
		final LinearLayout ll = new LinearLayout(activity);
		ll.setLayoutParams( new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT) );
		ll.setOrientation( LinearLayout.VERTICAL );				// 縦並び

		// 画面の高さと表示可能領域を取得
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Rect rect = new Rect();
		// The visible frame height is used below to pad the layout so the scroller occupies only
		// bannerHeight pixels.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int bannerHeight;
		// bannerHeight starts as the display height and is replaced during the first pass by the
		// height of the first sizeType icons.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			Point dispSize = new Point();
			display.getSize(dispSize);
			bannerHeight = dispSize.y;
		} else {
			bannerHeight = display.getHeight();
		}
		int bannerWidth=0;

		boolean bFirst= true;
		final int iconMargin=(int) (5.0 * density);
		int viewHeight = 0;
		int loopHeight = 0;
		int iconCount = 0;
		final ArrayList<ImageView>  imageViews = new ArrayList<ImageView>();
		//1周目で広告一巡分の高さを求め、表示領域に収まらない場合はスクロール用に広告を繰り返し並べる
		do {
			// Icons are decoded and scaled inline the same way decodeAdBitmap does; failed decodes
			// are skipped and do not count toward sizeType.
			for ( final AdInfo i: array ) {
				// 画像サイズ取得
				Bitmap tmp_bitmap = BitmapFactory.decodeFile(getFileFullPath(i.URL));
				if( tmp_bitmap == null) { 
					OmoteLog.w("omote_sdk", "画像ファイルデコード失敗：" +  i.URL  );
					continue;
				}
				//画像を画面密度に合わせて拡大縮小
				final Bitmap icon_bitmap;
				if(density != 1.0f){
					int resizeWidth = (int) (tmp_bitmap.getWidth() * density);
					int resizeHeight = (int) (tmp_bitmap.getHeight() * density);
					icon_bitmap = Bitmap.createScaledBitmap(
							tmp_bitmap, 
							resizeWidth,
							resizeHeight, false);
				}else{
					icon_bitmap = tmp_bitmap;
				}
				ImageView iv = new ImageView(activity);
				iv.setImageBitmap(icon_bitmap);
				//リスナ
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( mClicked == false ) {
							mClicked = true;
							MeasurementAdApiRequest.sendMeasurementAd(activity, i.ID);
							Handler clickResetHandler = new Handler();
							clickResetHandler.postDelayed( new Runnable() {
								public void run() {
									mClicked = false;
								}
							}, 5000);
						}
					}
				});
				imageViews.add(iv);
				ll.addView(iv);
				//View設定
				viewHeight += icon_bitmap.getHeight() + iconMargin;
				// Only the first pass records the widest icon and the visible height.
				if(bFirst){
					if( bannerWidth < icon_bitmap.getWidth() ) bannerWidth = icon_bitmap.getWidth();
					//表示領域の高さは先頭から sizeType 個分のアイコンの高さ
					if( iconCount < sizeType ) bannerHeight = viewHeight;
					// iconCount counts decoded icons, so with sizeType 2 bannerHeight becomes the
					// running height after the second decoded icon, gaps included.
					iconCount++;
				}
			}
			// Example: three 100 px icons at density 1, gap 5, sizeType 2 give one pass of 315,
			// bannerHeight 210 and bannerWidth 100. Since 315 > 210, passes repeat until
			// viewHeight reaches 2*315+100 = 730, i.e. three passes totalling 945.
			if(bFirst == true){
				//広告一巡分の高さをループの高さとする
				loopHeight = viewHeight;
				bFirst = false;
				// When one pass already fits the visible height, including when fewer icons decode
				// than sizeType or none decode, the icons are not repeated.
				if( loopHeight <= bannerHeight ){
					break;
				}
			}

		} while( viewHeight < loopHeight * 2 + bannerWidth );//ループ終了
		// Zero means no icon decoded, and the resolved layout is never added.
		if( viewHeight > 0 ){
			// VerticalScrollView を作成
			VerticalScrollViewForIconArray scrollView = new VerticalScrollViewForIconArray(activity);
			scrollView.addView(ll);
			scrollView.setVerticalScrollBarEnabled(false);
			layout.addView(scrollView);

			//下寄せは上側、上寄せは下側に余白を設定して表示領域の高さに収める
			int max_padding = 0;
			// Example: a 1920 px visible frame with bannerHeight 210 gives 1710 px of top padding
			// for bottom positions; top positions get the same amount as bottom padding.
			if( (positionValue & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ){
				max_padding = rect.height() - bannerHeight;
			}
			layout.setPadding(0, max_padding , 0, (positionValue & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? rect.height() - bannerHeight : 0); //top , bottom

			// The height of one pass of icons, gaps included.
			scrollView.setLoopHeight( loopHeight );
			scrollView.setScrollbarFadingEnabled(false);
			// Example: density 2.625 gives (int)26.25 = 26, times 20 = 520.
			scrollView.setAutoMoveSpeed( (int)(10.0*density) * 20 );
			// Truncated to int, e.g. 262 at density 2.625.
			scrollView.setIconSize((int)(100.0*density));
			scrollView.setIconMarginSize(iconMargin);
			scrollView.setMoveMode( 1 );        // なめらかに移動
			scrollView.setScrollWaitTime( 6000 );   // ６秒ごとに移動
			OmoteLog.i("omote_sdk", "LinearLayout.height : " + viewHeight );
			OmoteLog.i("omote_sdk", "bannerWidth : " + bannerWidth );

			//メインスレッドで表示
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					
					//排他処理
					synchronized( promise ) {
						if( promise.isRemoveCalled() == false ) {
							activity.addContentView(layout, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
							for ( final ImageView  i: imageViews ) {
								ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) i.getLayoutParams();
								if( marginParams != null  ){
									//最後のImageViewはスキップする。
									if( i != imageViews.get(imageViews.size()-1)){
										//最後のImageViewを除いたImageViewに対してのみBottomMarginを設定
										marginParams.bottomMargin = iconMargin;
									}
								}

							}
							// The waiting auto-scroll starts only after the layout is in the
							// activity and the gaps are set.
							scrollView.startWaitAutoScroll();
						}
					}
				}
			});


		}
	}
	
	/**
	 * Resolves an ad URL to its file in the image cache through the shared context and logs the
	 * path on every call.
	 */
	public static String getFileFullPath( final String url ) {
		String path = ImageFileCacheManager.getFileFullPath(mSharedContext, url);
		OmoteLog.i("omote_sdk", "java path = " + path );
		return path;
	}
	
	
}
