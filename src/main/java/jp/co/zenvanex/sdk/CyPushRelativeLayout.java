/*
 * Popup root layout that takes over the back key: on release it clicks the popup's negative
 * button, so back closes the popup like Cancel. Back is always reported handled, even without the
 * button, so it never reaches the window beneath; other keys use normal dispatch.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class CyPushRelativeLayout extends RelativeLayout {

	public CyPushRelativeLayout(Context context) {
		super(context);
	}

	public CyPushRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CyPushRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Button buttonCancel = (Button) findViewById(PushRuntime.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id"));
			// Acting only on ACTION_UP means one back press clicks once, not twice.
			if (buttonCancel != null && event.getAction() == KeyEvent.ACTION_UP) {
				buttonCancel.performClick();
			}
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
