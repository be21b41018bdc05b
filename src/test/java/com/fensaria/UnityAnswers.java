package com.fensaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

public class UnityAnswers {
	/* Starts the game with WeChat installed and the returned store stand-in serving as the Play Store. */
	public static BillingServiceStandIn startGame() {
		ArkMainActivity activity = Robolectric.buildActivity(ArkMainActivity.class).setup().get();
		BillingServiceStandIn store = new BillingServiceStandIn(activity);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(weChat);
		UnityPlayer.messages.clear();
		return store;
	}

	/* Idles the main looper until Unity has a message for method, takes it and returns its text. */
	public static String await(String method) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : UnityPlayer.messages)
				if (line.split(" ", 3)[1].equals(method) && UnityPlayer.messages.remove(line))
					return line.split(" ", 3)[2];
			Thread.sleep(10);
		}
		throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
	}
}
