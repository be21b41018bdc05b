/* Stand-in for Unity's com.unity3d.player.UnityPlayer: prints each message sent to the C# side
   on one line and keeps it in a list that tests read. */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + " " + method + " " + message;
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}
}
