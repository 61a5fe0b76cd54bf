package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;

final class OmotenashiUnity$15 implements View.OnClickListener {
	final Activity val$activity;
	final AdInfo val$info;

	OmotenashiUnity$15(Activity a_, AdInfo i_) {
		val$activity = a_;
		val$info = i_;
	}

	/**
	 * Shares the static click flag, so any ad click blocks further counted clicks for 5 seconds.
	 */
	public void onClick(View v) {
		if ( OmotenashiUnity.mClicked == false ) {
			OmotenashiUnity.mClicked = true;
			MeasurementAdApiRequest.sendMeasurementAd(val$activity, val$info.ID);
			// Uses the current thread's looper, the main thread when called from a click.
			Handler handler2 = new Handler();
			handler2.postDelayed( new Runnable() {
				public void run() {
					OmotenashiUnity.mClicked = false;
				}
			}, 5000);
		}
	}
}
