/*
 * Runs each plug-in call once in the order a game would, waiting for each Google Play answer
 * before making the next call. Key verification is off here, and gem_99 is asked for although the
 * store offers only gem_10 and gem_50.
 */
package com.fensaria;

import static com.fensaria.UnityAnswers.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.fensaria.GooglePlayIAP.GooglePlayIAPPlugin;
import com.fensaria.WeChat.Login.WeChatLoginPlugin;
import com.fensaria.sd5naviapp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* Plays Unity's part: C# calls each job once; the stand-ins print what Unity and WeChat receive. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		BillingServiceStandIn store = UnityAnswers.startGame();
		store.addProduct("gem_10", "0.99 USD");
		store.addProduct("gem_50", "4.99 USD");

		GooglePlayIAPPlugin iap = GooglePlayIAPPlugin.getInst();
		iap.initGooglePlayIAP("", "gem_10,gem_50,gem_99", true, false);
		await("InitCallback");
		iap.GetSkuDetail();
		await("GetSkuDetailCallback");
		iap.googlePlayGetOwnPurchaseQuery();
		await("GetOwnPurchaseCallback");
		iap.googlePlayPurchaseRequest("gem_10", "order-1"); // the unpaid store's screen is cancelled
		shadowOf(ArkMainActivity.mActivity).callOnActivityResult(10002, Activity.RESULT_CANCELED, null);
		await("PurchaseRequestFailed");
		iap.googlePlayConsumeRequest("gem_10");
		await("ConsumeCallback");

		WeChatLoginPlugin weChat = WeChatLoginPlugin.getInst();
		weChat.getCodeWeChat("wx0123456789", "snsapi_userinfo", 5000);
		SendAuth.Resp resp = new SendAuth.Resp(); // WeChat answers the login
		resp.code = "auth-code-1";
		// Copying the state from the sent request lets the answer pass the plug-in's token check,
		// so Unity gets GetCodeSuccess with auth-code-1.
		resp.state = ((SendAuth.Req) WXAPIFactory.sentRequests.get(0)).state;
		// WeChat's answer arrives by creating WXEntryActivity with the response in its intent.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.RESP_EXTRA, resp)).create();
		// Both shares send WeChat requests, and no answer follows them.
		weChat.shareThings("wx0123456789", "Come and play!", 1);
		weChat.shareWebSite("wx0123456789", "https://example.org/game", "The game", "Come and play!", "icon.png", 0);
	}
}
