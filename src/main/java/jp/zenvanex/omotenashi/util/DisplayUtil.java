package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 画面サイズ・密度に関する便利クラス.
 */
public final class DisplayUtil {

	/** 広告バナー画像の基準の横幅(640x100のバナーを基準とする) */
	private static final int BANNER_BASE_WIDTH = 640;

	private DisplayUtil() {
	}

	/**
	 * 基準サイズのバナーを画面の幅に合わせて拡大縮小したときの縦幅を返す.
	 * @param context コンテキスト
	 * @param baseHeight 基準の横幅(640)のときのバナーの縦幅
	 * @return 画面の幅に合わせたバナーの縦幅(ピクセル)
	 */
	public static int getAdHeight(Context context, int baseHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Integer math rounds down: a 1080-pixel-wide screen with baseHeight 100 gives
		// 1080*100/640 = 168.
		return dm.widthPixels * baseHeight / BANNER_BASE_WIDTH;
	}

	/**
	 * 画面密度を返す.
	 * @param context コンテキスト
	 * @return 画面密度(mdpi=1.0)
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
