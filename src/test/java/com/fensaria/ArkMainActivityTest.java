/*
 * Checks that starting the activity publishes it in the static fields, and that an activity result
 * goes only to the most recently registered callback.
 */
package com.fensaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArkMainActivityTest {
	@Test
	public void startSetsTheActivityAndHandsResultsToTheLastCallback() {
		ArkMainActivity activity = Robolectric.buildActivity(ArkMainActivity.class).setup().get();
		assertSame(activity, ArkMainActivity.mContext);
		assertSame(activity, ArkMainActivity.mActivity);
		assertSame(activity, UnityPlayer.currentActivity);

		StringBuilder got = new StringBuilder();
		ArkMainActivity.registerOnActivityResultCallBack((requestCode, responseCode, data) -> got.append("first"));
		ArkMainActivity.registerOnActivityResultCallBack((requestCode, responseCode, data) -> got.append("last " + requestCode + " " + responseCode));
		// A null intent with request code 10002 and result code 1 must reach the second callback
		// alone; if the first callback ran, "first" would show up in the string.
		shadowOf(activity).callOnActivityResult(10002, 1, null);
		assertEquals("last 10002 1", got.toString());
	}
}
