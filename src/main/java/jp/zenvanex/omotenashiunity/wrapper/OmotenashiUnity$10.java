package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;

final class OmotenashiUnity$10 implements Runnable {
	final AdViewPromise val$promise;
	final Activity val$activity;
	final String val$type;
	final String val$position;
	final int val$showId;
	final int val$sizeType;
	final float val$density;

	OmotenashiUnity$10(AdViewPromise p_, Activity act_, String t_, String pos_,
			int sid_, int stype_, float den_) {
		val$promise = p_;
		val$activity = act_;
		val$type = t_;
		val$position = pos_;
		val$showId = sid_;
		val$sizeType = stype_;
		val$density = den_;
	}
	
	/**
	 * Re-runs the whole show flow for the same promise unless it was removed in the meantime.
	 */
	@Override
	public void run() {
		//排他処理
		synchronized( val$promise ) {
			if( val$promise.isRemoveCalled() == false ) {
				OmotenashiUnity.showAdSubSub(val$activity, val$type, val$position,  val$showId, val$sizeType, val$density,val$promise);
			}
		}
	}
}
