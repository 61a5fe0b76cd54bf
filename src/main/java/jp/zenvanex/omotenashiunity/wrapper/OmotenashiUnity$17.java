package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;

final class OmotenashiUnity$17 implements Runnable {
	final AdViewPromise val$promise;
	final Activity val$activity;
	final PopupAd val$popupAd;
	final AdInfo val$popupAdInfo;

	OmotenashiUnity$17(AdViewPromise p_, Activity act_,
			PopupAd pad_, AdInfo inf_) {
		val$promise = p_;
		val$activity = act_;
		val$popupAd = pad_;
		val$popupAdInfo = inf_;
	}
	
	/**
	 * Check, resolve and show all run under the promise lock so remove() cannot slip between them.
	 */
	@Override
	public void run() {
		//排他処理
		synchronized( val$promise ) {
			if( val$promise.isRemoveCalled() == false ) {
				final Dialog dialog = new Dialog(val$activity);
				// Resolved before show() so remove() can dismiss the dialog.
				val$promise.resolve(dialog);

				// タイトルを非表示にします。
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

				// A transparent background leaves only the ad image visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

				dialog.setContentView(val$popupAd);
				final Activity activity_top = val$activity;
				final AdInfo info_top = val$popupAdInfo;

				val$popupAd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MeasurementAdApiRequest.sendMeasurementAd(activity_top, info_top.ID);
						dialog.dismiss();
					}
				});

				val$popupAd.setOnCloseButtonCliekListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
	}
}
