/*
 * Robolectric tests for HeadsetManager and RingerModeManager. Each test broadcasts system intents
 * to the activity, drains the main looper, then checks the manager's current value and the
 * messages recorded on UnityPlayer for every registered callback. After clearCallback, further
 * broadcasts still update the value but add no messages.
 */
package jp.co.zenvanex.chogeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// UnityPlayer.messages is static, so it is cleared for each test. Each entry is {object,
		// method, argument}.
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
	}

	private void send(Intent intent) {
		activity.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to the receivers before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent plug(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	private void assertLastMessage(String object, String method, String arg) {
		assertArrayEquals(new String[] { object, method, arg }, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void headsetChangesReachEveryCallbackUntilCleared() {
		HeadsetManager manager = HeadsetManager.getInstance();
		// Before any broadcast, the headset mode is -1.
		assertEquals(-1, manager.getCurrentHeadsetMode());
		manager.registerCallback(new UnityCallbackObject("Sound", "OnHeadset"));
		manager.registerCallback(new UnityCallbackObject("Hud", "OnHeadset"));

		// State 1 gives mode 0, and each of the two callbacks gets one message, in registration
		// order.
		send(plug(1));
		assertEquals(0, manager.getCurrentHeadsetMode());
		assertEquals(2, UnityPlayer.messages.size());
		assertArrayEquals(new String[] { "Sound", "OnHeadset", "0" }, UnityPlayer.messages.get(0));
		assertLastMessage("Hud", "OnHeadset", "0");

		// State 0 and the unknown state 7 both give mode 1, so only state 1 maps to mode 0.
		send(plug(0));
		assertEquals(1, manager.getCurrentHeadsetMode());
		send(plug(1));
		send(plug(7));
		assertEquals(1, manager.getCurrentHeadsetMode());
		assertLastMessage("Hud", "OnHeadset", "1");

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
		// The becoming-noisy broadcast takes the mode from AudioManager's wired-headset flag: on
		// gives 0, off gives 1.
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals(0, manager.getCurrentHeadsetMode());
		audio.setWiredHeadsetOn(false);
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertEquals(1, manager.getCurrentHeadsetMode());
		assertLastMessage("Hud", "OnHeadset", "1");

		manager.clearCallback();
		int sent = UnityPlayer.messages.size();
		send(plug(0));
		assertEquals(1, manager.getCurrentHeadsetMode());
		assertEquals(sent, UnityPlayer.messages.size());
	}

	@Test
	public void ringerModeChangesReachCallbacksAndRealtimeReadsAudioManager() {
		RingerModeManager manager = RingerModeManager.getInstance();
		// Before any broadcast, the ringer mode is RINGER_MODE_ERROR.
		assertEquals(RingerModeManager.RINGER_MODE_ERROR, manager.getCurrentRingerMode());
		manager.registerCallback(new UnityCallbackObject("Sound", "OnRinger"));

		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
		for (int mode : modes) {
			send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
			assertEquals(mode, manager.getCurrentRingerMode());
			assertLastMessage("Sound", "OnRinger", Integer.toString(mode));
		}
		// An intent with no ringer-mode extra gives RINGER_MODE_ERROR, which reaches Unity as
		// "-1".
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(RingerModeManager.RINGER_MODE_ERROR, manager.getCurrentRingerMode());
		assertLastMessage("Sound", "OnRinger", "-1");

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The realtime getter reads AudioManager directly, not the last broadcast value.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, manager.getCurrentRingerModeRealtime(activity));

		manager.clearCallback();
		int sent = UnityPlayer.messages.size();
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
		assertEquals(sent, UnityPlayer.messages.size());
	}
}
