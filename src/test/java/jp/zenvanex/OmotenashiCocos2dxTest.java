/*
 * Drives the Cocos2d-x wrapper's static calls against the local server and checks what each call
 * sends and what it hands back. Setup gives the wrapper the application context and a thread
 * handler that only collects posted runnables in glThread and does not run them, so a test can
 * inspect a native callback before invoking it. Each test then waits through the base class until
 * the expected request or result appears.
 */
package jp.zenvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;
import jp.zenvanex.omotenashiunity.wrapper.OmotenashiUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.omotenashi.OmotenashiServer;
import stubs.omotenashi.OmotenashiServer.Received;

public class OmotenashiCocos2dxTest extends OmoteTestBase {
	/**
	 * Runnables the wrapper posts for the game thread; they are only stored, so the test decides
	 * when, if ever, to call into native code.
	 */
	private final List<Runnable> glThread = new ArrayList<Runnable>();
	private Activity activity;

	@Before
	public void setUpGame() {
		// A started activity, handed to the wrapper as the behind activity; intents started from
		// it are recorded and read in the ad tap test.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		OmotenashiCocos2dx.setSharedContext(context);
		OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dx.Cocos2dxThreadHandler() {
			public void post(Runnable runnable) {
				glThread.add(runnable);
			}

			public Activity getBehindActivity() {
				return activity;
			}
		});
	}

	@Test
	public void ltvPostsIdWithAddedParametersThenClearsThem() throws Exception {
		// The LTV calls are made only once a conversion has stored an install id.
		OmotenashiCocos2dx.omoteSendConversion(null);
		waitUntil(() -> OmotenashiCocos2dx.omoteGetInstallId() != null);
		OmotenashiCocos2dx.omoteAddParameter("player_level", "30");
		// A parameter added before a send goes out with that send as an extra form field beside
		// LTV_PARAM_ID.
		OmotenashiCocos2dx.omoteSendLtv(7);
		Received first = waitFor("/MeasurementLTV", 1);
		assertEquals("7", first.form.get("LTV_PARAM_ID"));
		assertEquals("30", first.form.get("player_level"));
		OmotenashiCocos2dx.omoteSendLtv(8);
		// The second request holds LTV_PARAM_ID alone, so the added parameter was cleared after
		// the first send.
		assertEquals("{LTV_PARAM_ID=8}", waitFor("/MeasurementLTV", 2).form.toString());
	}

	@Test
	public void showAdHandsCachedAdsToNativeCallbackOnGlThread() throws Exception {
		server.setAdCount("BANNER", 3);
		// Arguments are ad type, position, show id and a native pointer; the pointer is not in the
		// form but is captured by the posted callback, as checked below.
		OmotenashiCocos2dx.omoteShowAd("BANNER", "BOTTOM", 2, 0x1234L);
		waitUntil(() -> !glThread.isEmpty());
		assertEquals("{AD_TYPE=BANNER, POSITION=BOTTOM, SHOW_ID=2}", server.received("/AdLink").get(0).form.toString());

		Runnable callback = glThread.get(0);
		// The callback's captured values are read by reflection, since running it goes straight
		// into native code.
		AdInfo[] ads = (AdInfo[]) captured(callback, AdInfo[].class);
		assertEquals(0x1234L, captured(callback, long.class));
		assertEquals(3, ads.length);
		OmotenashiUnity.setSharedContext(context);
		assertEquals(201, ads[0].ID);
		for (AdInfo ad : ads) { // in the file cache before the callback
			String path = OmotenashiCocos2dx.omoteGetFileFullPath(ad.URL);
			assertEquals(path, OmotenashiUnity.getFileFullPath(ad.URL));
			assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
		}
		// Running the callback reaches the native method, so UnsatisfiedLinkError is expected and
		// reaching fail() means no native call was made.
		try {
			callback.run();
			fail();
		} catch (UnsatisfiedLinkError e) {
			// the game's native library is not loaded here
		}
	}

	/** The value of the given type that the posted callback (or a class around it) captured. */
	private static Object captured(Object o, Class<?> type) throws Exception {
		// Scans declared fields in order: the first field of exactly the given type is returned,
		// and the first this$ outer reference met ends the scan by searching the outer object
		// instead; null when neither is found.
		for (Field f : o.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (f.getType() == type) return f.get(o);
			if (f.getName().startsWith("this$")) return captured(f.get(o), type);
		}
		return null;
	}

	@Test
	public void adTapPostsMeasurementAndOpensRedirect() throws Exception {
		// One call should both post the tap measurement and start a VIEW intent at the redirect
		// target.
		OmotenashiCocos2dx.omoteMeasurementAd(201);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(OmotenashiServer.BASE + "/landing/201", intent.getDataString());
		assertEquals("201", server.received("/MeasurementAd").get(0).form.get("AD_ID"));
	}

	@Test
	public void pushMeasurementSends() throws Exception {
		// CUSTOM_DATA is sent as the JSON object's string form.
		OmotenashiCocos2dx.sendLaunchFromNotification("uid-1", "hello", new JSONObject().put("k", "v"));
		OmotenashiCocos2dx.sendUidAndToken("token-1");
		OmotenashiCocos2dx.sendIsEnablePush(false);
		assertEquals("{UID=uid-1, MESSAGE=hello, CUSTOM_DATA={\"k\":\"v\"}}",
				waitFor("/LaunchFromNotification", 1).form.toString());
		assertEquals("token-1", waitFor("/UidAndToken", 1).form.get("TOKEN"));
		assertEquals("false", waitFor("/IsEnablePush", 1).form.get("IS_ENABLE_PUSH"));
	}
}
