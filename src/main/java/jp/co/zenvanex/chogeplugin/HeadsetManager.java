/*
 * Tracks whether a wired headset is connected and pushes each change to Unity. getInstance lazily
 * builds one instance, whose constructor registers a receiver on Unity's current activity for
 * headset-plug and audio-becoming-noisy broadcasts. Each broadcast stores a mode in
 * currentHeadsetMode and passes it as a decimal string to every callback registered so far.
 * getCurrentHeadsetMode reads the same field, so it returns -1 until the first broadcast arrives.
 */
package jp.co.zenvanex.chogeplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class HeadsetManager {
	// ----- singleton -----
	private static HeadsetManager instance = null;
	/**
	 * A plain list with no duplicate check, so a callback registered twice is called twice per
	 * change, in registration order.
	 */
	private ArrayList<UnityCallbackObject> callbackList = new ArrayList<UnityCallbackObject>();

    /**
     * 0 means plugged, 1 means unplugged or unknown, and -1 means no broadcast has been seen yet.
     */
    private int currentHeadsetMode = -1;
    
	private HeadsetManager() {
        // Unity's current activity must be set before the first getInstance call, because a null
        // activity makes the registerReceiver call below throw NullPointerException.
        Activity activity = UnityPlayer.currentActivity;
        
        // ACTION_HEADSET_PLUG / ACTION_AUDIO_BECOMING_NOISY
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The extra is 1 for plugged and 0 for unplugged. A missing extra yields -1,
                    // which lands in the default branch and is treated as unplugged.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            Log.d("RingerModeManager", "Headset is unplugged");
                            currentHeadsetMode = 1;
                            break;
                        case 1:
                            Log.d("RingerModeManager", "Headset is plugged");
                            currentHeadsetMode = 0;
                            break;
                        default:
                            Log.d("RingerModeManager", "I have no idea what the headset state is");
                            currentHeadsetMode = 1;
                    }
                    // Callbacks fire on every broadcast, even when the mode did not change.
                    onHeadsetModeChanged(currentHeadsetMode);
            		System.out.println("HeadsetManager onHeadsetModeChanged ACTION_HEADSET_PLUG " + currentHeadsetMode);
                }
                
                if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // This branch takes the state from AudioManager rather than from the intent
                    // extras.
                    AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Same encoding as the plug branch above: 0 when a wired headset is on, 1 otherwise.
                    if (mgr.isWiredHeadsetOn()) {
                        currentHeadsetMode = 0;                       
                    } else {
                        currentHeadsetMode = 1;
                    }
                    onHeadsetModeChanged(currentHeadsetMode);
            		System.out.println("HeadsetManager onHeadsetModeChanged ACTION_AUDIO_BECOMING_NOISY currentHeadsetMode " + currentHeadsetMode);
                }
            }
        };
                
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        
        activity.registerReceiver(mReceiver, filter);
	}
	
	public static HeadsetManager getInstance() {
		if(instance == null){
			instance = new HeadsetManager();
		}
		return instance;
	}
	
    // ----- public functions -----
    public int getCurrentHeadsetMode() {
		System.out.println("HeadsetManager getCurrentHeadsetMode currentHeadsetMode " + currentHeadsetMode);
        return currentHeadsetMode;        
    }

	// ローカルコールバック登録（Java経由）.
	public void registerCallback(UnityCallbackObject callback) {
		callbackList.add(callback);
	}
	
	// ローカルコールバック全クリア.
	public void clearCallback() {
		callbackList.clear();
	}
    
	// ----- event functions -----
	// 呼び出し先インスタンス, メソッド.
	protected void onHeadsetModeChanged(int headsetMode) {		
		// For example, plugging in a headset sets the mode to 0, and each callback then sends "0"
		// to its Unity object.
		for(UnityCallbackObject callback :  callbackList){
			callback.call(Integer.toString(headsetMode));
		}
	}
}
