/*
 * Checks the WeChat plug-in's requests and the messages Unity receives. startGame installs WeChat,
 * and every request sent is recorded in WXAPIFactory.sentRequests. Answers arrive the way WeChat
 * delivers them, by creating WXEntryActivity with a response in its intent, and each Unity message
 * reads as object, method and text.
 */
package com.fensaria.WeChat.Login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fensaria.ArkMainActivity;
import com.fensaria.UnityAnswers;
import com.fensaria.sd5naviapp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginPluginTest {
	WeChatLoginPlugin plugin = WeChatLoginPlugin.getInst();

	@Before
	public void setUp() {
		UnityAnswers.startGame();
		// Cleared so that sent() sees only this test's requests.
		WXAPIFactory.sentRequests.clear();
	}

	static <T> T sent() {
		// The cast is unchecked: the caller's variable type picks the request class, and a wrong
		// type fails with ClassCastException at the caller.
		return (T) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
	}

	static void answer(BaseResp resp) {
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.RESP_EXTRA, resp)).create();
	}

	static void answerLogin(String code, String state) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		resp.state = state;
		answer(resp);
	}

	@Test
	public void loginSendsAuthRequestAndHandsTheCodeToUnityWhenTheStateMatches() {
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 0);
		// The forged state gives StateMismatch. The second login must clear the answered flag, or
		// its correct answer would be dropped.
		answerLogin("code-1", "FORGED0000");
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 0);
		SendAuth.Req req = sent();
		assertEquals("snsapi_userinfo", req.scope);
		assertTrue(req.state.matches("[A-Z0-9]{10}"));
		assertEquals(WeChatLoginPlugin._csrfToken, req.state);
		answerLogin("code-2", req.state);
		assertEquals("[ArkObject GetCodeFailed StateMismatch, ArkObject GetCodeSuccess code-2]", UnityPlayer.messages.toString());
	}

	@Test
	public void loginTimesOutOnceWithoutAnAnswerAndNotAfterOne() throws Exception {
		// The 50 ms timeout runs out during the 300 ms sleep, so Unity gets PluginTimeout and the
		// late answer that follows is dropped.
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 50);
		Thread.sleep(300);
		answerLogin("late", WeChatLoginPlugin._csrfToken);
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 50);
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 1000); // only the newest login's timer counts
		Thread.sleep(300);
		// Answered at about 300 ms, before the 1000 ms timer; the final sleep outlasts that timer,
		// which must add no second timeout.
		answerLogin("early", WeChatLoginPlugin._csrfToken);
		Thread.sleep(1000);
		assertEquals("[ArkObject GetCodeFailed PluginTimeout, ArkObject GetCodeSuccess early]", UnityPlayer.messages.toString());
	}

	@Test
	public void sharesGoToTheNamedSceneAndWeChatsAnswerReachesUnity() {
		plugin.shareThings("wx01", "hello", 0);
		SendMessageToWX.Req req = sent();
		assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
		// Scene 0 maps to the timeline, and scene 2 below maps to favourites.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// the web page goes without its thumbnail when the asset can't be read
		plugin.shareWebSite("wx01", "https://example.org", "Title", "Text", "missing.png", 2);
		req = sent();
		assertEquals("https://example.org", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("Title", req.message.title);
		assertEquals("Text", req.message.description);
		assertNull(req.message.thumbData);
		assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
		// A bare BaseResp counts as success, and with a share pending Unity gets ShareSuccess with
		// empty text.
		answer(new BaseResp());
		assertEquals("[ArkObject ShareSuccess ]", UnityPlayer.messages.toString());
	}

	@Test
	public void withoutWeChatNothingIsSentAndUnityIsTold() {
		// With WeChat removed, each call reports failure to Unity instead of sending anything.
		shadowOf(ArkMainActivity.mActivity.getPackageManager()).deletePackage("com.tencent.mm");
		plugin.getCodeWeChat("wx01", "snsapi_userinfo", 0);
		plugin.shareThings("wx01", "hello", 0);
		plugin.shareWebSite("wx01", "https://example.org", "Title", "Text", "missing.png", 0);
		assertTrue(WXAPIFactory.sentRequests.isEmpty());
		assertEquals("[ArkObject GetCodeFailed WeChat is not installed, ArkObject ShareFailed WeChat is not installed, "
				+ "ArkObject ShareFailed WeChat is not installed]", UnityPlayer.messages.toString());
	}
}
