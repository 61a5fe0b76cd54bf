// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which the game's Unity runtime
// supplies on a device. It holds only the two members this library calls: the Activity Unity runs
// in, and UnitySendMessage, which here keeps and prints each message instead of reaching C#.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	/**
	 * Null until code assigns it, whereas Unity sets it to the Activity it runs in.
	 */
	public static Activity currentActivity;

	/** Every message sent, as {gameObject, method, argument}. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String argument) {
		messages.add(new String[] { gameObject, method, argument });
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + argument + ")");
	}
}
