/*
 * A frame layout that shows an ad bitmap as its background, scaled by the screen density and sized
 * to match it. A background-less child view is placed in the top-right corner as the close
 * button's tap area. Everything is built in the constructor, so setOnCloseButtonClickListener can
 * be called at any time after construction.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

class PopupAd extends FrameLayout {

  /**
   * The side of the close tap area before scaling. At density 2.0 it becomes a 240 px square.
   */
  private final static float CLOSE_BUTTON_ORIGINAL_SIZE_BASE = 120;

  private View mClosePanel;

  /**
   * コンストラクタです。
   *
   * @param activity
   *        ${@link Activity}
   */
  public PopupAd(final Activity activity, Bitmap image, float density) {
    super(activity);
    build(activity, image, density);
  }

  /**
   * ViewをBuildします。
   *
   * @param activity
   *        ${@link Activity}
   */
  @SuppressLint("NewApi")
  private void build(final Activity activity, Bitmap image, float density) {
    Bitmap resizedBitmap = getResizedBitmap(image, density);

    BitmapDrawable bd = new BitmapDrawable(activity.getResources(), resizedBitmap);
    // setBackground exists from API 16 (JELLY_BEAN) on; older devices use setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      this.setBackground(bd);
    } else {
      this.setBackgroundDrawable(bd);
    }
    // Layout size matches the background, scaled by density.
    this.setLayoutParams(new FrameLayout.LayoutParams(resizedBitmap.getWidth(), resizedBitmap.getHeight()));

    mClosePanel = new View(activity);
    int closeButtonSize = (int) (CLOSE_BUTTON_ORIGINAL_SIZE_BASE * density);
    FrameLayout.LayoutParams closePanelParams =
        new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
    closePanelParams.gravity = Gravity.TOP | Gravity.RIGHT;
    mClosePanel.setLayoutParams(closePanelParams);
    this.addView(mClosePanel);
  }

  private static Bitmap getResizedBitmap(Bitmap image, float density) {
    // At density 1 the same bitmap is returned. Otherwise the sizes are truncated: a 300x250 image
    // at 1.5 becomes 450x375, scaled without filtering.
    if (density == 1.0f) {
      return image;
    }
    int resizedWidth = (int) (image.getWidth() * density);
    int resizedHeight = (int) (image.getHeight() * density);
    return Bitmap.createScaledBitmap(image, resizedWidth, resizedHeight, false);
  }

  public void setOnCloseButtonClickListener(View.OnClickListener listener) {
    // Only taps on the corner panel reach the listener; taps elsewhere on the popup are not
    // handled here.
    mClosePanel.setOnClickListener(listener);
  }
}
