package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;

final class OmotenashiUnity$8 implements View.OnClickListener {
	final Activity val$activity;
	final AdInfo val$banner;

	OmotenashiUnity$8(Activity act_, AdInfo inf_) {
		val$activity = act_;
		val$banner = inf_;
	}

	/**
	 * Uses the same static flag as the other listeners, so one counted click blocks all ads for 5
	 * seconds.
	 */
	public void onClick(View v) {
		if ( OmotenashiUnity.mClicked == false ) {
			OmotenashiUnity.mClicked = true;
			MeasurementAdApiRequest.sendMeasurementAd(val$activity, val$banner.ID);
			// Bound to the current thread's looper, the main thread inside onClick.
			Handler handler2 = new Handler();
			handler2.postDelayed( new Runnable() {
				public void run() {
					OmotenashiUnity.mClicked = false;
				}
			}, 5000);
		}
	}
}
