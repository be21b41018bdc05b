/*
 * Hands the incoming intent to the WeChat API, which calls onResp, then closes at once without
 * showing anything. onResp answers Unity through the plug-in's shared state: the pending action
 * chooses between login and share messages, and the answered flag drops a reply that comes after a
 * timeout.
 */
package com.fensaria.sd5naviapp.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.fensaria.WeChat.Login.WeChatLoginPlugin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/* WeChat starts this activity in the app's package with its answer to a login or a share. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, WeChatLoginPlugin.getAPPID(), false);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Says nothing when the plug-in's timeout answered already.
		if (WeChatLoginPlugin.getIsCallbacked())
			return;
		WeChatLoginPlugin.setIsCallbacked(true);

		String obj = WeChatLoginPlugin.ArkMonitorObj;
		boolean ok = resp.errCode == BaseResp.ErrCode.ERR_OK;
		if ("Login".equals(WeChatLoginPlugin.action)) {
			// The cast below is reached only when the state equals the token. That needs a
			// non-null state, which only a SendAuth.Resp supplies, so an ok reply carrying any
			// other state reports StateMismatch.
			String state = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).state : null;
			if (ok && WeChatLoginPlugin._csrfToken.equals(state))
				UnityPlayer.UnitySendMessage(obj, "GetCodeSuccess", ((SendAuth.Resp) resp).code);
			else
				UnityPlayer.UnitySendMessage(obj, "GetCodeFailed", ok ? "StateMismatch" : "errCode " + resp.errCode);
		} else if ("Share".equals(WeChatLoginPlugin.action)) {
			UnityPlayer.UnitySendMessage(obj, ok ? "ShareSuccess" : "ShareFailed", ok ? "" : "errCode " + resp.errCode);
		}
	}
}
