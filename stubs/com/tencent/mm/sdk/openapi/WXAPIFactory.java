/* Stand-in for the WeChat SDK's factory and the WeChat app: sendReq prints and keeps each request;
   handleIntent hands the answer that the intent carries under RESP_EXTRA to the handler. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
	public static final String RESP_EXTRA = "_wxapi_resp";
	public static final List<BaseReq> sentRequests = new CopyOnWriteArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return id != null;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				System.out.println("WeChat received " + req.getClass().getName());
				sentRequests.add(req);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = (BaseResp) intent.getSerializableExtra(RESP_EXTRA);
				if (resp == null)
					return false;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
