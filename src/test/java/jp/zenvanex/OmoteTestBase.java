package jp.zenvanex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.Callable;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.DefaultConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.omotenashi.OmotenashiServer;

/** Starts the server stand-in for each test and waits for the module's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class OmoteTestBase {
	protected final Context context = RuntimeEnvironment.getApplication();
	protected OmotenashiServer server;

	@Before
	public void startServer() throws Exception {
		server = OmotenashiServer.start();
		// a host app that targets Android 7 or later, which refuses world-readable preferences
		context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// a device has an ANDROID_ID; the install id cache is static and outlives a test
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		InstallIdApi.deleteInstallId(context);
	}

	@After
	public void stopServer() {
		server.stop();
		// DefaultConfig.m is static, so a timeout lowered by one test (queueTimedOutEvent sets
		// 300) would otherwise carry into the next.
		DefaultConfig.m.put("HTTP_SO_TIMEOUT", "1000");
	}

	/** Runs the main looper until done (AsyncTasks and threads post back to it), for at most 10 s. */
	protected void waitUntil(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Work posted back to the main looper runs only when the looper is idled, so idling
			// comes before each check of done.
			shadowOf(getMainLooper()).idle();
			if (done.call()) return;
			// The check comes after done, so the last idle before the 10 s deadline still counts.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** The n-th (from 1) request the stand-in got at endpoint, once it is there. */
	protected OmotenashiServer.Received waitFor(String endpoint, int n) throws Exception {
		waitUntil(() -> server.received(endpoint).size() >= n);
		// n counts from 1, so the index is n - 1.
		return server.received(endpoint).get(n - 1);
	}
}
