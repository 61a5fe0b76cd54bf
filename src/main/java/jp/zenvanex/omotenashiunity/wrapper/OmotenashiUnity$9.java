package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

final class OmotenashiUnity$9 implements Runnable {
	final AdViewPromise val$promise;
	final Activity val$activity;
	final RelativeLayout val$layout;
	
	OmotenashiUnity$9(AdViewPromise p_, Activity a_, RelativeLayout l_) {
		val$promise = p_;
		val$activity = a_;
		val$layout = l_;
	}
	
	@Override
	public void run() {
		synchronized( val$promise ) {
			if( val$promise.isRemoveCalled() == false ) {
				// An earlier view held by the promise is removed first, so reusing the promise
				// does not stack two layouts.
				if( val$promise.isExistView() == true ) {
					val$promise.removeSub();
				}
				val$activity.addContentView(val$layout,new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
				// Resolved only after the view is attached, so the promise never holds a layout
				// that is not on screen.
				val$promise.resolve(val$layout);		// Layout は resolve 済みにするのでここで設定
			}
		}
	}
}
