/*
 * Shows each ad type on a started activity and checks layout, image sizing, tap measurement and
 * removal against the local server. Setup initializes the Unity wrapper with that activity and
 * clears its static mClicked flag, since statics outlive a test. shown() waits until the ad layout
 * is the content view's single child, and assertTapMeasuresOnce taps twice, then advances the
 * looper 5 s to check that no second measurement follows.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.time.Duration;

import jp.zenvanex.OmoteTestBase;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.omotenashi.OmotenashiServer;

public class ShowAdTest extends OmoteTestBase {
	private Activity activity;

	@Before
	public void setUpActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		OmotenashiUnity.initialize(activity);
		OmotenashiUnity.mClicked = false;
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	// The ad's layout, once it is on screen.
	private RelativeLayout shown() throws Exception {
		// Waits for exactly one child under the content view: the ad's RelativeLayout.
		waitUntil(() -> content().getChildCount() == 1);
		return (RelativeLayout) content().getChildAt(0);
	}

	private static PopupAd popupOf(Dialog dialog) {
		// The popup view is the first child of the dialog's content view.
		return (PopupAd) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	// A tap on the view is measured once with the ad's id, and a second tap within 5 seconds is not.
	private void assertTapMeasuresOnce(View view, int adId) throws Exception {
		int before = server.received("/MeasurementAd").size();
		view.performClick();
		view.performClick();
		// Two taps, but only one request is awaited.
		assertEquals(String.valueOf(adId), waitFor("/MeasurementAd", before + 1).form.get("AD_ID"));
		// Five seconds of looper time pass before the count is checked again, so a second request
		// posted with a delay would still be counted.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(before + 1, server.received("/MeasurementAd").size());
	}

	@Test
	public void popupShowsCachedImageTapMeasuresAndCloseAreaCloses() throws Exception {
		OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_POPUP, "", 3, 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		PopupAd popup = popupOf(dialog);
		// the cached 480 x 640 image, at the popup's 0.9 screen rate
		assertEquals(432, ((BitmapDrawable) popup.getBackground()).getBitmap().getWidth());
		popup.performClick();
		assertEquals("301", waitFor("/MeasurementAd", 1).form.get("AD_ID"));
		// A tap on the popup both measures it and closes the dialog.
		assertFalse(dialog.isShowing());

		OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_POPUP, "", 3, 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog second = ShadowDialog.getLatestDialog();
		// The popup's first child is the close area: it closes the dialog without a measurement,
		// so the count stays at 1.
		popupOf(second).getChildAt(0).performClick();
		assertFalse(second.isShowing());
		assertEquals(1, server.received("/MeasurementAd").size());
	}

	@Test
	public void iconsStandAtEachCornerAndGoOnRemove() throws Exception {
		String[] corners = { "BOTTOM_LEFT", "BOTTOM_RIGHT", "TOP_LEFT", "TOP_RIGHT" };
		// The gravity each corner string should give, index for index.
		int[] gravities = { Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT };
		for (int i = 0; i < corners.length; i++) {
			AdViewPromise promise = OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_ICON, corners[i], 5, 0);
			RelativeLayout layout = shown();
			assertEquals(gravities[i], layout.getGravity());
			LinearLayout column = (LinearLayout) layout.getChildAt(0);
			// Four icons stacked in a vertical column.
			assertEquals(4, column.getChildCount());
			assertEquals(LinearLayout.VERTICAL, column.getOrientation());
			// Taps are checked on the first corner only; 502 is the id of the column's second
			// icon.
			if (i == 0) assertTapMeasuresOnce(column.getChildAt(1), 502);
			// The layout leaves the content view once the looper has idled after remove().
			promise.remove();
			shadowOf(getMainLooper()).idle();
			assertEquals(0, content().getChildCount());
		}
	}

	@Test
	public void bannerShowsAndIsShownAgainAfterTheInterval() throws Exception {
		OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_BANNER, "TOP", 7, 0);
		RelativeLayout first = shown();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, first.getGravity());
		// Drawn at the cached image's 640 px width.
		assertEquals(640, ((ImageView) first.getChildAt(0)).getDrawable().getIntrinsicWidth());
		assertTapMeasuresOnce(first.getChildAt(0), 701);

		// Sixty seconds of looper time bring a second AdLink request and a new banner in place of
		// the first.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitUntil(() -> server.received("/AdLink").size() == 2 && content().getChildAt(0) != first);
		assertEquals(1, content().getChildCount());
		assertNotSame(first, content().getChildAt(0));
	}

	@Test
	public void severalBannersScrollInARow() throws Exception {
		server.setAdCount("BANNER", 3);
		OmotenashiUnity.showAdAutoSize(activity, OmotenashiUnity.ADTYPE_BANNER, "BOTTOM", 8, 0);
		HorizontalScrollViewForIconArray row = (HorizontalScrollViewForIconArray) shown().getChildAt(0);
		LinearLayout banners = (LinearLayout) row.getChildAt(0);
		// The row holds at least six views for the three banners.
		assertTrue(banners.getChildCount() >= 6);
		// One 640 px banner plus a 5 px gap for each of the three: 3 × 645 = 1935.
		assertEquals(3 * (640 + 5), row.getLoopWidth());
		assertTapMeasuresOnce(banners.getChildAt(2), 803);
	}

	@Test
	public void verticalScrollIconsAreFetchedAsIcons() throws Exception {
		// A vertical scroll icon ad is still requested from the server with AD_TYPE ICON.
		OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_VSCROLL_ICON, "BOTTOM_RIGHT", 9, 2);
		RelativeLayout layout = shown();
		assertEquals("ICON", server.received("/AdLink").get(0).form.get("AD_TYPE"));
		VerticalScrollViewForIconArray column = (VerticalScrollViewForIconArray) layout.getChildAt(0);
		// The first icon sits inside the column's first child group.
		assertTapMeasuresOnce(((ViewGroup) column.getChildAt(0)).getChildAt(0), 901);
	}

	@Test
	public void removeBeforeTheAdShowsShowsNothing() throws Exception {
		AdViewPromise promise = OmotenashiUnity.showAd(activity, OmotenashiUnity.ADTYPE_ICON, "TOP_LEFT", 4, 0);
		// remove() is called before the ad has been fetched or shown.
		promise.remove();
		File lastImage = new File(ImageFileCacheManager.getFileFullPath(context, OmotenashiServer.BASE + "/image/ICON/404.png"));
		// The last image landing in the cache marks the end of fetching; the idles that follow
		// give the show step its chance, and the content view must stay empty.
		waitUntil(lastImage::exists);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(0, content().getChildCount());
	}
}
