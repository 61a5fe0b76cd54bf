/*
 * Checks the Unity wrapper end to end against the local server: startup settings, install id and
 * app viewer id handling, session, event and LTV sends, the global request switch, the retry queue
 * for timed-out requests, server URL choice, config defaults and screen-derived sizes. Sends run
 * in the background, so each test either waits through the base class or sleeps a fixed time
 * before asserting that nothing more arrived. Several tests touch static state (log flag, retry
 * queue, config cache) that outlives a test, and set or reset it themselves.
 */
package jp.zenvanex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.lang.reflect.Field;

import jp.co.zenvanex.sdk.CyPushAPI;
import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;
import jp.zenvanex.omotenashi.common.RetryQueue;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.conf.DefaultConfig;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;
import jp.zenvanex.omotenashi.util.OmoteServerUrl;
import jp.zenvanex.omotenashiunity.wrapper.OmotenashiUnity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubs.omotenashi.OmotenashiServer.Received;

public class OmotenashiUnityTest extends OmoteTestBase {

	@Test
	public void startUpTakesContextAndLogFlagFromSettings() {
		// Cleared first so the next assertion shows that initialize turned the flag on.
		OmoteLog.sDebugFlg = false;
		OmotenashiUnity.initialize(Robolectric.buildActivity(Activity.class).setup().get());
		assertSame(context, OmoteLog.sContext);
		assertTrue(OmoteLog.sDebugFlg); // debuggable app, no log setting
		// Cleared again to show that setting the shared context through the Cocos2d-x wrapper
		// turns it on as well.
		OmoteLog.sDebugFlg = false;
		OmotenashiCocos2dx.setSharedContext(context);
		assertTrue(OmoteLog.sDebugFlg);
	}

	@Test
	public void conversionGivesInstallIdAndKeepsAppViewerId() throws Exception {
		OmotenashiUnity.setSharedContext(context);
		// The argument is sent as the conversion's App-viewer-id header.
		OmotenashiUnity.sendConversion("viewer-7");
		waitUntil(() -> OmotenashiUnity.getInstallId() != null);
		assertEquals("iid-1", OmotenashiUnity.getInstallId());
		assertEquals("iid-1", OmotenashiUnity.getInstallIdLocal());
		assertEquals("viewer-7", server.received("/Conversion").get(0).header("App-viewer-id"));

		// After both deletes, the next conversion carries empty Install-id and App-viewer-id
		// headers, and the server then gives a new id, iid-2.
		OmotenashiUnity.deleteInstallId();
		OmotenashiUnity.deleteAppViewerId();
		assertNull(OmotenashiUnity.getInstallId());
		assertNull(OmotenashiUnity.getInstallIdLocal());
		OmotenashiUnity.sendConversion(null);
		Received second = waitFor("/Conversion", 2);
		assertEquals("", second.header("App-viewer-id"));
		assertEquals("", second.header("Install-id"));
		waitUntil(() -> "iid-2".equals(OmotenashiUnity.getInstallId()));
	}

	@Test
	public void sessionIsHeldUntilConversionGivesInstallId() throws Exception {
		OmotenashiUnity.setSharedContext(context);
		// Without an install id the session is held; the idle and the 300 ms sleep give a
		// background send the time to show up if one were made.
		OmotenashiUnity.sendSession();
		shadowOf(getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(server.received("/Session").isEmpty());

		OmotenashiUnity.sendConversion("viewer-7");
		// The held session goes out once the conversion stores an install id, carrying the viewer
		// id given to that conversion.
		Received session = waitFor("/Session", 1);
		assertEquals("iid-1", session.header("Install-id"));
		assertEquals("viewer-7", session.header("App-viewer-id"));
		assertEquals("android-id-1", session.form.get("ANDROID_ID"));
		assertEquals("Android", session.form.get("OS"));
		OmotenashiUnity.sendSession(); // with an install id it goes at once
		waitFor("/Session", 2);
		// With ANDROID_ID unset, the session form still has the field, as an empty string.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		OmotenashiUnity.sendSession(); // a device without an ANDROID_ID
		assertEquals("", waitFor("/Session", 3).form.get("ANDROID_ID"));
	}

	@Test
	public void eventPostsItsFieldsWithCommonHeaders() throws Exception {
		OmotenashiUnity.setSharedContext(context);
		// Arguments map in order to the form fields below; the price 1.5 is sent as written and
		// the quantity 2 as an integer.
		OmotenashiUnity.sendEvent(3, "buy", "shop", "order-1", "sku-1", "Sword", 1.5, 2, "JPY");
		Received event = waitFor("/MeasurementEvent", 1);
		assertEquals("{EVENT_ID=3, ACTION=buy, LABEL=shop, ORDER_ID=order-1, SKU=sku-1, ITEM_NAME=Sword,"
				+ " PRICE=1.5, QUANTITY=2, CURRENCY=JPY}", event.form.toString());
		assertEquals("1001", event.header("App-id"));
		assertEquals("dev", event.header("Environment-mode"));
		assertEquals(OmotenashiUnity.getSdkVersion(), event.header("Sdk-version"));
		// Retry-count is 0 on a first send and rises with each resend.
		assertEquals("0", event.header("Retry-count"));
		assertEquals(CyPushAPI.getSdkVersionName(), event.header("Push-sdk-version"));
	}

	@Test
	public void requestSwitchOffStopsEverySend() throws Exception {
		OmotenashiUnity.setSharedContext(context);
		OmotenashiCocos2dx.setSharedContext(context);
		// The push module is initialized so the switch can be seen to reach it too.
		CyPushAPI.initialize(context, null);
		// One switch, turned off here through the Unity wrapper, shows in both wrappers and in the
		// push module.
		OmotenashiUnity.setRequestEnabled(false);
		assertFalse(OmotenashiUnity.isRequestEnabled());
		assertFalse(OmotenashiCocos2dx.omoteIsRequestEnabled());
		assertFalse(CyPushAPI.isConnectionEnabled());
		OmotenashiUnity.sendConversion("v");
		OmotenashiUnity.sendSession();
		OmotenashiUnity.sendLtv(1);
		OmotenashiUnity.sendEvent(1, "a", "l", null, null, null, 0, 0, null);
		OmotenashiCocos2dx.sendUidAndToken("t");
		OmotenashiCocos2dx.omoteShowAd("ICON", "TOP_LEFT", 1, 0);
		shadowOf(getMainLooper()).idle();

		// Turned back on through the Cocos2d-x wrapper, which again shows in the other two.
		OmotenashiCocos2dx.omoteSetRequestEnabled(true);
		assertTrue(OmotenashiUnity.isRequestEnabled());
		assertTrue(CyPushAPI.isConnectionEnabled());
		OmotenashiUnity.sendEvent(2, "a", "l", null, null, null, 0, 0, null);
		waitFor("/MeasurementEvent", 1);
		Thread.sleep(200);
		// Only the event sent after switching back on arrived; the sends made while off were not
		// delivered later either.
		assertEquals(1, server.received().size());
	}

	/** Sends an event that times out (the stand-in answers it late) and so is queued. */
	private void queueTimedOutEvent() throws Exception {
		OmotenashiUnity.setSharedContext(context);
		// A 300 ms socket timeout against a 1000 ms server delay makes the send time out; the base
		// class restores the timeout to 1000 after each test.
		ConfigManager.getDefaultConfig(context).set("HTTP_SO_TIMEOUT", "300");
		server.setDelay("/MeasurementEvent", 1000);
		OmotenashiUnity.sendEvent(4, "buy", "shop", "o", "s", "i", 2, 1, "JPY");
		waitUntil(() -> RetryQueue.getInstance(context).count() == 1);
	}

	@Test
	public void timedOutRequestIsResentWithItsDateAfterLaterSuccess() throws Exception {
		queueTimedOutEvent();
		server.setDelay("/MeasurementEvent", 0);
		Thread.sleep(1100); // a new Event-date would differ

		OmotenashiUnity.sendConversion(null);
		Received retry = waitFor("/MeasurementEvent", 2);
		Received first = server.received("/MeasurementEvent").get(0);
		assertEquals("1", retry.header("Retry-count"));
		// The resent request keeps its original Event-date and form, goes with Retry-count 1, and
		// leaves the queue once it succeeds.
		assertEquals(first.header("Event-date"), retry.header("Event-date"));
		assertEquals(first.form, retry.form);
		assertEquals(0, RetryQueue.getInstance(context).count());
	}

	@Test
	public void retryCountRisesUntilTheRequestIsDroppedAtFive() throws Exception {
		queueTimedOutEvent();
		// The delay stays at 1000 ms, so every resend times out again: sends go out with counts 1
		// to 5, and each of the first four is queued once more.
		for (int i = 1; i <= 5; i++) {
			OmotenashiUnity.sendConversion(null); // each success resends the queue
			assertEquals(String.valueOf(i), waitFor("/MeasurementEvent", i + 1).header("Retry-count"));
			if (i < 5) waitUntil(() -> RetryQueue.getInstance(context).count() == 1);
		}
		// After the fifth retry times out (300 ms) it is not queued again; 800 ms leaves time for
		// that timeout.
		Thread.sleep(800);
		assertEquals(0, RetryQueue.getInstance(context).count());
		// A sixth conversion triggers no resend: six event requests in all, the first plus five
		// retries.
		OmotenashiUnity.sendConversion(null);
		waitFor("/Conversion", 6);
		Thread.sleep(300);
		assertEquals(6, server.received("/MeasurementEvent").size());
	}

	@Test
	public void debugBuildUsesDevServerAndReleaseBuildTheProductionOne() {
		// A debuggable app uses the development server URL; clearing FLAG_DEBUGGABLE switches to
		// the production one.
		assertEquals("http://127.0.0.1:18080/api/v1", OmoteServerUrl.getUrl(context));
		ApplicationInfo info = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertEquals("https://service.example/api/v1", OmoteServerUrl.getUrl(context));
	}

	@Test
	public void configWithoutMetaDataFallsBackToDefaults() throws Exception {
		// the meta-data cache is static and outlives a test
		Field cachedInfo = DefaultConfig.class.getDeclaredField("cachedInfo");
		// The cache is cleared before the call, so the null meta-data is read, and again
		// afterwards, so later tests read the real meta-data.
		cachedInfo.setAccessible(true);
		cachedInfo.set(null, null);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
		try {
			// With no meta-data, the built-in default of 5000 is used.
			assertEquals("5000", ConfigManager.getDefaultConfig(context).get("HTTP_CONNECTION_TIMEOUT"));
		} finally {
			cachedInfo.set(null, null);
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void versionsAndBannerHeightFittedToScreenWidth() {
		OmotenashiUnity.setSharedContext(context);
		OmotenashiCocos2dx.setSharedContext(context);
		assertEquals("2.4.3", OmotenashiUnity.getSdkVersion());
		assertEquals("", OmotenashiUnity.getSdkEdition());
		assertEquals("2.4.3", OmotenashiCocos2dx.omoteGetSdkVersion());
		assertEquals("1.0.0", CyPushAPI.getSdkVersionName());
		// 360 dp at density 3.0 is 1080 px; 100 × 1080 / 640 = 168.75, kept as 168.
		assertEquals(168, OmotenashiUnity.getAdHeight()); // 1080 px wide: 640x100 scaled
		assertEquals(168, OmotenashiCocos2dx.omoteGetAdHeight());
		assertEquals(3.0f, DisplayUtil.getDensity(context), 0f);
	}
}
