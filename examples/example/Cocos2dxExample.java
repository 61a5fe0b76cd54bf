package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.omotenashi.OmotenashiServer;

/**
 * What a Cocos2d-x game does with this library, under Robolectric (Android's host here): the calls
 * its C++ side makes through JNI, with the JNI stand-in of stubs/cocos2dx as the native side of the
 * ad callback. Not a test: run it with the README's command, which builds the stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxExample {

	@Test
	public void run() throws Exception {
		System.load(new File("target/libomotenashi_cocos2dx.so").getAbsolutePath());
		OmotenashiServer server = OmotenashiServer.start();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID, so every run shows the same device.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		// The game's GL thread, which the native ad callback must run on.
		final ExecutorService glThread = Executors.newSingleThreadExecutor();
		OmotenashiCocos2dx.setSharedContext(activity.getApplicationContext());
		OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dx.Cocos2dxThreadHandler() {
			public void post(Runnable runnable) {
				glThread.execute(runnable);
			}

			public Activity getBehindActivity() {
				return activity;
			}
		});

		OmotenashiCocos2dx.omoteSendConversion(null);
		OmotenashiCocos2dx.omoteSendSession();
		OmotenashiCocos2dx.omoteShowAd("ICON", "TOP_LEFT", 3, 0x1234L);
		// Robolectric runs main-thread work only when idled, so each pass idles the main looper,
		// then sleeps to let the network threads answer.
		while (server.received("/Session").isEmpty() || server.received("/image/ICON/304.png").isEmpty()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Gives the ad callback time to reach the GL thread; shutdown lets its queued tasks finish
		// and awaitTermination waits up to 5 s for them.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		glThread.shutdown();
		glThread.awaitTermination(5, TimeUnit.SECONDS);
		System.out.println("install id " + OmotenashiCocos2dx.omoteGetInstallId() + ", SDK " + OmotenashiCocos2dx.omoteGetSdkVersion());

		OmotenashiCocos2dx.omoteMeasurementAd(301);
		OmotenashiCocos2dx.sendUidAndToken("example-registration");
		OmotenashiCocos2dx.sendIsEnablePush(true);
		OmotenashiCocos2dx.sendLaunchFromNotification("n-1", "A new stage is open", new JSONObject().put("stage", 7));
		// Waits also for the activity the ad tap starts; peek leaves it for getNextStartedActivity
		// below.
		while (server.received("/LaunchFromNotification").isEmpty() || server.received("/IsEnablePush").isEmpty()
				|| server.received("/UidAndToken").isEmpty() || shadowOf(activity).peekNextStartedActivity() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("ad tap opened " + shadowOf(activity).getNextStartedActivity().getData());
		server.stop();
	}
}
