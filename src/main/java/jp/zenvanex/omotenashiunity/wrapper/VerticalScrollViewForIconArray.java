/*
 * The vertical counterpart of the horizontal icon scroller, with a variable step size and optional
 * snapping to icon rows. calcFrameInterval derives the pixels per tick (mMoveRate) and the delay
 * between ticks from the speed. updateAutoScroll moves the view and re-posts itself. In move mode
 * 1 it snaps to multiples of icon size plus margin and then waits mScrollWaitTime before the next
 * step. computeScroll wraps scrollY into the range just above 0 up to the loop height. Window
 * focus and touch start and stop the chain, as in the horizontal class.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ScrollView;

// アイコン表示用スクロールビュー
// 縦方向に永遠に(無くなってもループして再度スクロールを) 表示する為のスクロールビュー
class VerticalScrollViewForIconArray extends ScrollView {
  public VerticalScrollViewForIconArray(Context context) {
    super(context);
  }

  private Handler mHandlerAnimation = null;

  // スクロールループを行う幅
  private int mLoopHeight = 0;

  public int getLoopHeight() {
    return mLoopHeight;
  }

  public void setLoopHeight(int loopHeight) {
    this.mLoopHeight = loopHeight;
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

  // Icon Size
  private int mIconSize = 100;

  // Icon Margin Size
  private int mIconMarginSize = 5;

  // Move Mode
  private int mMoveMode = 0;

  // 1 でシャッキシャッキ動き遅いけど
  private int mMoveRate = 1;

  // スクロール待ち時間
  private int mScrollWaitTime = 100 * 60;

  /**
   * ICON のサイズを設定します。
   */
  public void setIconSize(int iconSize) {
    this.mIconSize = iconSize;
  }

  /**
   * アイコンの余白サイズを設定します。
   */
  public void setIconMarginSize(int iconMarginSize) {
    this.mIconMarginSize = iconMarginSize;
  }

  /**
   * 移動モード(NORMAL/FIXED)を設定します。
   */
  public void setMoveMode(int moveMode) {
    // Mode 1 selects fixed mode, which snaps to icon rows. Any other value scrolls without
    // snapping.
    this.mMoveMode = moveMode;
  }

  /**
   * スクロールする間の待ち時間を設定します。
   */
  public void setScrollWaitTime(int scrollWaitTime) {
    // The wait in milliseconds (default 6000) used after each snap and as the first delay in
    // startWaitAutoScroll.
    this.mScrollWaitTime = scrollWaitTime;
  }

  private void calcFrameInterval() {
    // 速度 0 では自動スクロールしないので計算不要
    if (this.mAutoMoveSpeed == 0) {
      return;
    }
    // The speed works out to roughly pixels per second. Speed 10 gives a rate of 1 and 100 ms per
    // tick. Speed 35 gives a rate of 3 and 3000/35 = 85 ms per tick. Speed 5 gives a rate of 0,
    // raised to 1, and 200 ms per tick.
    this.mMoveRate = Math.abs(this.mAutoMoveSpeed) / 10;
    if (this.mMoveRate == 0) {
      this.mMoveRate = 1;
    }
    this.mFrameInterval = Math.abs(this.mMoveRate * 1000 / this.mAutoMoveSpeed);
  }

  // 自動スクロール開始(ベース)
  private void startAutoScrollBase(int frameInterval) {
    // The flag is set only when a tick is posted, so a second start while running, or a speed of
    // 0, queues nothing.
    if (!mAutoScrollActive && (mAutoMoveSpeed != 0)) {
      getHandlerAnimation().postDelayed(this._runAnimationThread, frameInterval);
      this.mAutoScrollActive = true;
    }
  }

  // 自動スクロール開始
  public void startAutoScroll() {
    this.calcFrameInterval();
    this.startAutoScrollBase(this.mFrameInterval);
  }

  // 自動スクロール開始 (待ち時間のみモード)
  public void startWaitAutoScroll() {
    this.calcFrameInterval();
    // Only the first step is delayed by the wait time; later ticks use the delay chosen in
    // updateAutoScroll.
    this.startAutoScrollBase(this.mScrollWaitTime);
  }

  // 自動スクロール中止
  public void stopAutoScroll() {
    this.getHandlerAnimation().removeCallbacks(this._runAnimationThread);
    this.mAutoScrollActive = false;
  }

  // 再生スレッド
  private Handler getHandlerAnimation() {
    if (this.mHandlerAnimation == null) {
      this.mHandlerAnimation = new Handler();
    }
    return this.mHandlerAnimation;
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
    // 一旦移動
    int newScrollY =
        getScrollY() + (Integer.signum(this.mAutoMoveSpeed) * this.mMoveRate);
    int newFrameInterval = mFrameInterval;
    // モード別切り替え
    switch (this.mMoveMode) {
      case 1:
        // Fixed Mode
        // すでにちょうど良い場所に来てかもしれないからそのチェック
        int rIconMD = newScrollY % (this.mIconSize + this.mIconMarginSize);
        if (rIconMD <= (this.mMoveRate / 2)) {
          // 元に戻す
          newScrollY = newScrollY - rIconMD;
          newFrameInterval = this.mScrollWaitTime;
        } else {
          // 念のため半分かもしれないのをチェック(mMoveRate が 1 だとまー 2以上なのでない)
          int leastICS = (this.mIconSize + this.mIconMarginSize - rIconMD);
          if (leastICS <= this.mMoveRate / 2) {
            newScrollY = newScrollY + leastICS;
            newFrameInterval = this.mScrollWaitTime;
          }
        }
        break;
      default:
        // Normal Mode は特になにもなし
        break;
    }
    scrollTo(getScrollX(), newScrollY);
    // The longer wait after a snap is kept in a local variable, so the next tick returns to
    // mFrameInterval.
    getHandlerAnimation().postDelayed(this._runAnimationThread, newFrameInterval);
  }

  @Override
  public void computeScroll() {
    // The same wrap as the horizontal view: with a loop height of 1050, scrollY 1052 becomes 2.
    int fixedPos = getScrollY();
    boolean flagNoLoop = true;
    while (fixedPos > getLoopHeight()) {
      fixedPos = fixedPos - getLoopHeight();
      flagNoLoop = false;
    }
    while (fixedPos <= 0) {
      fixedPos = fixedPos + getLoopHeight();
      flagNoLoop = false;
    }
    if (!flagNoLoop) {
      scrollTo(getScrollX(), fixedPos);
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
      // startAutoScroll recalculates the step and delay each time, so speed changes apply when
      // focus returns or a touch ends.
      startAutoScroll();
    } else {
      stopAutoScroll();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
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
