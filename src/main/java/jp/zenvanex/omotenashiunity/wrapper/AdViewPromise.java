/*
 * Holds one displayed ad, either a view or a dialog passed in through resolve, and takes it off
 * screen on request. remove records the request and posts removeSub to the main looper, because
 * views and dialogs must be changed on the UI thread. removeSub picks its path from the type
 * string. Banner and icon types detach the view and empty its nested layouts, POPUP dismisses the
 * dialog, and any other type leaves everything in place.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.zenvanex.omotenashi.util.OmoteLog;

class AdViewPromise {

	private View view = null;
	private Dialog dialog = null;
	private String type = "";
	/**
	 * Set by remove even when nothing has been resolved yet, so isRemoveCalled still reports a
	 * removal requested before the ad arrived.
	 */
	private boolean removeCalled = false;

	public void setType(String type) {
		this.type = type;
	}

	public void resolve(Dialog d) {
		this.dialog = d;
	}

	public void resolve(View view) {
		this.view = view;
	}

	public boolean isRemoveCalled() {
		return this.removeCalled;
	}

	// viewが存在するなら true を返す
	public boolean isExistView() {
		return view != null;
	}

	public void remove() {
		removeCalled = true;
		OmoteLog.d("omote_sdk", "広告を削除します。");
		// When neither a view nor a dialog is held, nothing is posted and only the flag records
		// the request.
		if (view != null || dialog != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					removeSub();
				}
			});
		}
	}

	/**
	 * removeSub does no thread switch of its own, so a direct call must already be on the main
	 * thread.
	 */
	public void removeSub() {
		if (type.equals("BANNER") || type.equals("ICON")
				|| type.equals("VSCROLL_ICON")) {
			if (view == null) {
				OmoteLog.w("omote_sdk", "viewが null なので削除できません");
				return;
			}
			ViewParent parent = view.getParent();
			// A view that has no parent, or has already been detached, is left set, and nothing is
			// cleared.
			if (parent == null || !(parent instanceof ViewGroup)) {
				OmoteLog.w("omote_sdk", "ビューの階層がおかしいので削除できません。");
				return;
			}
			ViewGroup vg = (ViewGroup) view.getParent();
			vg.removeView(view);
			// Children are cleared from the inside out: the icons' LinearLayout first, then the
			// scroll view, then the RelativeLayout wrapper.
			if (view instanceof RelativeLayout) {
				RelativeLayout rl = (RelativeLayout) view;
				View subview = rl.getChildAt(0);
				if (subview instanceof HorizontalScrollViewForIconArray) {
					HorizontalScrollViewForIconArray hsvf = (HorizontalScrollViewForIconArray) subview;
					LinearLayout ll = (LinearLayout) hsvf.getChildAt(0);
					ll.removeAllViews();
					hsvf.removeAllViews();
				} else if (subview instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout) subview;
					ll.removeAllViews();
				}
				rl.removeAllViews();
			}
			// Clearing the view makes isExistView false, and a repeated removeSub then only logs a
			// warning.
			view = null;
		} else if (type.equals("POPUP")) {
			if (dialog == null) {
				OmoteLog.w("omote_sdk", "ダイアログが null なので削除できません");
				return;
			}
			// getCurrentFocus returns the focused view, so the FrameLayout is emptied only when it
			// holds focus.
			View subview = dialog.getCurrentFocus();
			if (subview instanceof FrameLayout) {
				FrameLayout fl = (FrameLayout) subview;
				if (fl != null) {
					fl.removeAllViews();
				}
			}
			dialog.dismiss();
			dialog = null;
		}
	}
}
