/*
 * Tracks the device ringer mode for Unity. getInstance lazily builds one instance, which registers
 * a receiver for ringer-mode-changed broadcasts on Unity's current activity. The receiver caches
 * the mode from each broadcast and forwards it as a decimal string to every registered callback.
 * getCurrentRingerMode returns that cache, while getCurrentRingerModeRealtime queries AudioManager
 * on each call and leaves the cache untouched.
 */
package jp.co.zenvanex.chogeplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class RingerModeManager {
	/**
	 * Sentinel for an unknown mode. It differs from AudioManager's silent, vibrate and normal
	 * values of 0, 1 and 2.
	 */
	public static final int RINGER_MODE_ERROR = -1;

	// ----- singleton -----
	private static RingerModeManager instance = null;
	private ArrayList<UnityCallbackObject> callbackList = new ArrayList<UnityCallbackObject>();

    private int currentRingerMode = RINGER_MODE_ERROR;
    
	private RingerModeManager() {
        Activity activity = UnityPlayer.currentActivity;
                
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                    // A broadcast without the extra stores RINGER_MODE_ERROR, and callbacks then
                    // receive "-1".
                    currentRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, RINGER_MODE_ERROR);
                    onRingerModeChanged(currentRingerMode);
                }
            }
        };
                
		IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        
        activity.registerReceiver(mReceiver, filter);
	}
	
	public static RingerModeManager getInstance() {
		if(instance == null){
			instance = new RingerModeManager();
		}
		return instance;
	}
	
    // ----- public functions -----
    public int getCurrentRingerMode() {
        // Stays RINGER_MODE_ERROR until the first broadcast reaches the receiver.
        return currentRingerMode;
    }

	public int getCurrentRingerModeRealtime(final Activity activity){
	    Context cont = activity.getApplicationContext();
	    
	    AudioManager audioManager = (AudioManager) cont.getSystemService(Context.AUDIO_SERVICE);
	    
	    final int ringerMode = audioManager.getRingerMode();
	    System.out.println("aaaaa getRingerMode " + ringerMode);
	    
	    int returnMode = RINGER_MODE_ERROR;
	    // Only the three known modes pass through, and any other value from getRingerMode comes
	    // back as RINGER_MODE_ERROR. For example, a device in vibrate mode gives 1 here.
	    switch(ringerMode){
	    case AudioManager.RINGER_MODE_NORMAL:
	    	returnMode = AudioManager.RINGER_MODE_NORMAL;
	    	break;
	    case AudioManager.RINGER_MODE_SILENT:
	    	returnMode = AudioManager.RINGER_MODE_SILENT;
	    	break;
	    case AudioManager.RINGER_MODE_VIBRATE:
	    	returnMode = AudioManager.RINGER_MODE_VIBRATE;
	    	break;
	    	
	    }
		return returnMode;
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
	protected void onRingerModeChanged(int ringerMode) {		
		for(UnityCallbackObject callback :  callbackList){
			callback.call(Integer.toString(ringerMode));
		}
	}
}
