package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

final class OmotenashiUnity$16 implements Runnable {
	final AdViewPromise val$promise;
	final Activity val$activity;
	final RelativeLayout val$layout;
	final ArrayList val$imageViews;

	OmotenashiUnity$16(AdViewPromise p_, Activity act_,
			RelativeLayout lay_, ArrayList iview_) {
		val$promise = p_;
		val$activity = act_;
		val$layout = lay_;
		val$imageViews = iview_;
	}
	
	/**
	 * Attaches the layout and sets margins after attach, because before it the params can be null.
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
							//最後のImageViewを除いたImageViewに対してのみBottomMarginを設定
							marginParams.bottomMargin = 5;
						}
					}
				}
			}
		}
	}
}
