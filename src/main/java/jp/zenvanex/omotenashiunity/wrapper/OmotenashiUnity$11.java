package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;

final class OmotenashiUnity$11 implements View.OnClickListener {
	final Activity val$activity;
	final AdInfo val$info;

	OmotenashiUnity$11(Activity act_, AdInfo inf_) {
		val$activity = act_;
		val$info = inf_;
	}

	/**
	 * Shares OmotenashiUnity.mClicked with the other ad listeners, so one click blocks every ad
	 * for 5 seconds.
	 */
	public void onClick(View v) {
		if ( OmotenashiUnity.mClicked == false ) {
			OmotenashiUnity.mClicked = true;
			MeasurementAdApiRequest.sendMeasurementAd(val$activity, val$info.ID);
			// Bound to the clicking thread's looper, the main thread in a click callback.
			Handler handler2 = new Handler();
			handler2.postDelayed( new Runnable() {
				public void run() {
					OmotenashiUnity.mClicked = false;
				}
			}, 5000);
		}
	}
}
