/*
 * Keeps the running Unity activity in static fields for the plug-ins and forwards every activity
 * result to one registered callback, so a screen started from plug-in code, such as a purchase,
 * reports back through here.
 */
package com.fensaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class ArkMainActivity extends UnityPlayerActivity {
	public static Context mContext;
	public static Activity mActivity;
	static cbEvent mCallBack;

	public interface cbEvent {
		void cbEvent(int requestCode, int responseCode, Intent data);
	}

	/* Only the callback registered last gets the activity results. */
	public static void registerOnActivityResultCallBack(cbEvent callBack) {
		mCallBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees the result first; with no callback registered, the result goes
		// nowhere else.
		super.onActivityResult(requestCode, resultCode, data);
		if (mCallBack != null)
			mCallBack.cbEvent(requestCode, resultCode, data);
	}
}
