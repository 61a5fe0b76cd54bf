/*
 * A horizontal scroll view that moves itself one pixel per tick and wraps its scroll position into
 * the range from just above 0 up to the loop width. A Handler re-posts the same Runnable after
 * each step, and mAutoScrollActive stops startAutoScroll from queuing a second chain. Gaining
 * window focus starts the chain and losing it stops it. A touch down pauses scrolling until the
 * finger lifts or the gesture is cancelled. The delay is computed only in startAutoScroll, so a
 * speed change takes effect at the next start.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

// アイコン表示用スクロールビュー
// 横方向に永遠に(無くなってもループして再度スクロールを) 表示する為のスクロールビュー
class HorizontalScrollViewForIconArray extends HorizontalScrollView {
  public HorizontalScrollViewForIconArray(Context context) {
    super(context);
  }

  /**
   * Created lazily by getHandlerAnimation, and new Handler() binds to the looper of the thread
   * that first calls it.
   */
  private Handler mHandlerAnimation = null;

  // スクロールループを行う幅
  private int mLoopWidth = 0;

  public int getLoopWidth() {
    return mLoopWidth;
  }

  public void setLoopWidth(int loopWidth) {
    this.mLoopWidth = loopWidth;
  }

  // 自動再生の移動量
  private int mAutoMoveSpeed = 10;

  public int getAutoMoveSpeed() {
    return mAutoMoveSpeed;
  }

  public void setAutoMoveSpeed(int mAutoMoveSpeed) {
    this.mAutoMoveSpeed = mAutoMoveSpeed;
  }

  // 次のスクロールまでの間隔
  private int mFrameInterval = 1000;
  // 自動スクロール中かどうか
  private boolean mAutoScrollActive = false;

  // 自動スクロール開始
  public void startAutoScroll() {
    if (!mAutoScrollActive && (mAutoMoveSpeed != 0)) {
      // The speed sets the delay, not the step size. Speed 10 gives 100 ms per one-pixel step (10
      // px/s), and speed -20 gives 50 ms, moving left. abs keeps a negative speed from producing a
      // negative delay.
      mFrameInterval = Math.abs(1000 / mAutoMoveSpeed);
      // The flag is set only when a tick is posted, so repeated starts add no second chain, and a
      // speed of 0 never starts one.
      getHandlerAnimation().postDelayed(_runAnimationThread, mFrameInterval);
      mAutoScrollActive = true;
    }
  }

  // 自動スクロール中止
  public void stopAutoScroll() {
    // Removing the pending tick is what actually halts the chain, because each tick re-posts
    // itself.
    getHandlerAnimation().removeCallbacks(_runAnimationThread);
    mAutoScrollActive = false;
  }

  // 再生スレッド
  private Handler getHandlerAnimation() {
    if (mHandlerAnimation == null) {
      mHandlerAnimation = new Handler();
    }
    return mHandlerAnimation;
  }

  private final Runnable _runAnimationThread = new Runnable() {
    public void run() {
      updateAutoScroll();
    }
  };

  // 自動スクロールの更新
  private void updateAutoScroll() {
    if (getAnimation() != null) {
      this.setAnimation(null);
    }
    // signum limits each tick to exactly one pixel in the direction of the speed.
    scrollTo(getScrollX() + Integer.signum(mAutoMoveSpeed), getScrollY());
    getHandlerAnimation().postDelayed(_runAnimationThread, mFrameInterval);
  }

  @Override
  public void computeScroll() {
    // Runs on each scroll pass and wraps the position. With loop width 500, scrollX 1203 becomes
    // 703 and then 203, and scrollX 0 becomes 500. scrollTo is called only when the position
    // changed.
    int fixedPos = getScrollX();
    boolean flagNoLoop = true;
    while (fixedPos > getLoopWidth()) {
      fixedPos = fixedPos - getLoopWidth();
      flagNoLoop = false;
    }
    while (fixedPos <= 0) {
      fixedPos = fixedPos + getLoopWidth();
      flagNoLoop = false;
    }
    if (!flagNoLoop) {
      scrollTo(fixedPos, getScrollY());
    }
    return;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus) {
      startAutoScroll();
    } else {
      stopAutoScroll();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // The superclass handles the event first, so normal dragging still works and its result is
    // returned unchanged.
    final boolean ret = super.onInterceptTouchEvent(ev);

    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        this.stopAutoScroll();
        break;
      case MotionEvent.ACTION_CANCEL:
        this.startAutoScroll();
        break;
    }
    return ret;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    final boolean ret = super.onTouchEvent(ev);

    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        this.stopAutoScroll();
        break;
      // Either a finger lift or a cancel resumes scrolling after a touch down paused it.
      case MotionEvent.ACTION_UP:
        this.startAutoScroll();
        break;
      case MotionEvent.ACTION_CANCEL:
        this.startAutoScroll();
        break;
    }
    return ret;
  }
}
