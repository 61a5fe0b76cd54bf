package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

final class OmotenashiUnity$12 implements Runnable {
	final AdViewPromise val$promise;
	final Activity val$activity;
	final RelativeLayout val$layout;
	final ArrayList val$imageViews;
	final int val$iconMargin;
	final HorizontalScrollViewForIconArray val$scrollView;

	OmotenashiUnity$12(AdViewPromise p_, Activity act_,
			RelativeLayout lay_, ArrayList iview_, int im_,
			HorizontalScrollViewForIconArray sv_) {
		val$promise = p_;
		val$activity = act_;
		val$layout = lay_;
		val$imageViews = iview_;
		val$iconMargin = im_;
		val$scrollView = sv_;
	}
	
	/**
	 * Attaches the horizontal layout, then spaces the icons; this order matters because
	 * getLayoutParams is null before the views are attached.
	 */
	@Override
	public void run() {
		//排他処理
		synchronized( val$promise ) {
			if( val$promise.isRemoveCalled() == false ) {
				val$activity.addContentView(val$layout, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
				for ( final ImageView  i: (ArrayList<ImageView>)val$imageViews ) {
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) i.getLayoutParams();
					if( marginParams != null  ){
						//最後のImageViewはスキップする。
						if( i != val$imageViews.get(val$imageViews.size()-1)){
							//最後のImageViewを除いたImageViewに対してのみRightMarginを設定
							marginParams.rightMargin = val$iconMargin;
						}
					}

				}
				// Auto scroll starts only when the layout was attached, not after remove().
				val$scrollView.startAutoScroll();
			}
		}
	}
}
