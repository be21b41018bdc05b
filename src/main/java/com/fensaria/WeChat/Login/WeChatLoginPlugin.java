/*
 * Bridges a Unity game to the WeChat SDK: it sends an auth request that asks WeChat for a login
 * code, and text or webpage share requests, and reports failures to a Unity object through
 * UnitySendMessage. The app id, state token, action and callback flag are static, so they are
 * shared by every instance that getInst hands out. A login stores the app id, makes a random state
 * token, clears isCallbacked, arms an optional timeout, checks that WeChat is installed and then
 * sends a SendAuth.Req. The timeout reports a failure only if isCallbacked is still false when it
 * fires.
 */
package com.fensaria.WeChat.Login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fensaria.ArkMainActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WeChatLoginPlugin {
	
	public static String tag = "WeChatLoginPlugin";
	public static String _appID;
	/**
	 * Holds the 10-character token from getRnd that the login request sends as its state value.
	 * Being static, it can be read without an instance.
	 */
	public static String _csrfToken;
	private IWXAPI api;
	boolean isWeChatInstalled;
	private static Timer timer;
	private static boolean isCallbacked;  	// 記錄此次請求是否有core啟動回來!!
	public static String action; // ex: Login, Share...
	static WeChatLoginPlugin _instance = null;
	/**
	 * Name of the Unity GameObject that receives the GetCodeFailed and ShareFailed messages.
	 */
	public static String ArkMonitorObj = "ArkObject";
	
	/**
	 * Every call creates a new instance and overwrites _instance, so api and isWeChatInstalled are
	 * never shared between callers.
	 */
	public static WeChatLoginPlugin getInst() {
		_instance = new WeChatLoginPlugin ();
		return _instance;
	}

	public static void setLoginIntent () {
		setIsCallbacked(false);
		action = "Login";
	}
	
	public static void setShareIntent () {
		setIsCallbacked(false);
		action = "Share";
	}
	
	public static void setIsCallbacked (boolean value) {
		isCallbacked = value;
	}
	
	public static boolean getIsCallbacked () {
		return isCallbacked;
	}
	
	public static String getAPPID() {
		return _appID;
	}
	
	/**
	 * The delay is in milliseconds and sets the timeout. Failures arrive in Unity asynchronously;
	 * a successful send returns nothing here.
	 */
	public void getCodeWeChat(String AppId, String Scope, int delay) {
		
		Log.i(tag, "getCodeWeChat");
		
		WeChatLoginPlugin._appID = AppId;
		WeChatLoginPlugin._csrfToken = getRnd();
		// The flag is cleared before the timer is armed, so a true left over from an earlier
		// request cannot suppress this timeout; that request's timer is cancelled.
		WeChatLoginPlugin.setLoginIntent ();
		if (timer != null) timer.cancel();
		
		// A delay of zero arms no timer, so a login that never gets an answer reports nothing. A
		// negative delay makes Timer.schedule throw IllegalArgumentException.
		if (delay != 0) {
			
			timer = new Timer();
			timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	Log.i(tag, "Is callbacked? "+isCallbacked);
	            	// The task runs on the Timer's own thread. Setting the flag before sending
	            	// stops the not-installed path and this path from both reporting.
	            	if(!getIsCallbacked()){
	            		setIsCallbacked(true);
	            		UnityPlayer.UnitySendMessage(ArkMonitorObj, "GetCodeFailed", "PluginTimeout");			            
	            	}
	            }
	        }, 
	        delay);
		}
		
		// A null mContext counts as not installed, so the request ends with the "WeChat is not
		// installed" message.
		isWeChatInstalled = isPackageInstalled("com.tencent.mm", ArkMainActivity.mContext);
		if (isWeChatInstalled) {            
			api = WXAPIFactory.createWXAPI (ArkMainActivity.mActivity, getAPPID(), false);
			api.registerApp (getAPPID());
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = Scope;
			req.state = WeChatLoginPlugin._csrfToken;
			api.sendReq(req);
			Log.i(tag, "getCodeWeChat sendReq");
		} else {
			// The flag is set before the failure is reported, so the timer armed above stays
			// silent instead of sending a second PluginTimeout failure.
			setIsCallbacked(true);
			UnityPlayer.UnitySendMessage(ArkMonitorObj, "GetCodeFailed", "WeChat is not installed");
		}
		
	}

	/**
	 * Builds 10 characters from a 36-character alphabet. nextFloat lies in [0,1), so the index is
	 * 0 to 35. For example, 0.5 × 36 = 18 picks 'S'.
	 */
	private String getRnd() {
		StringBuilder sb = new StringBuilder();
		Random random = new SecureRandom();
		String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		while (sb.length() < 10) {
			char c = str.charAt((int) (random.nextFloat() * str.length()));
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * 分享文字
	 * @param AppId
	 * @param message
	 * @param sceneidx 朋友圈 (0)
	 *            会话 (1)
	 *            微信收藏 (2)
	 */
	public void shareThings(String AppId, String message, int sceneidx) {
		
		WeChatLoginPlugin._appID = AppId;
		// Clears isCallbacked like a login does, but shareThings arms no timer.
		WeChatLoginPlugin.setShareIntent ();		
		isWeChatInstalled = isPackageInstalled("com.tencent.mm", ArkMainActivity.mContext);
		if (isWeChatInstalled) {
	        api = WXAPIFactory.createWXAPI (ArkMainActivity.mActivity, getAPPID(), false);
	        api.registerApp (getAPPID());
	        
	        WXTextObject textObj = new WXTextObject();
	        textObj.text = message;
	        
	        WXMediaMessage msg = new WXMediaMessage();
	        msg.mediaObject = textObj;
	        msg.description = message;
	        
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = getRnd();
	        req.message = msg;
	        
	        // A sceneidx other than 0, 1 or 2 leaves req.scene unassigned by this code.
	        if ( sceneidx == 0 ) req.scene = SendMessageToWX.Req.WXSceneTimeline;
	        else if ( sceneidx == 1 ) req.scene = SendMessageToWX.Req.WXSceneSession;
	        else if ( sceneidx == 2 ) req.scene = SendMessageToWX.Req.WXSceneFavorite;
	        api.sendReq(req);
	        
		} else {
			// Unlike the login path, this failure leaves isCallbacked unchanged.
			UnityPlayer.UnitySendMessage(ArkMonitorObj, "ShareFailed", "WeChat is not installed");
		}
		
	}
	
	/**
	 * 分享連結
	 * @param AppId
	 * @param url 連結網址
	 * @param title 標題
	 * @param message 描述
	 * @param ImgPath assets 內的縮圖路徑
	 * @param sceneidx 朋友圈 (0)
	 *            会话 (1)
	 *            微信收藏 (2)
	 */
	public void shareWebSite(String AppId, String url, String title, String message, String ImgPath, int sceneidx) {
		
		WeChatLoginPlugin._appID = AppId;
		WeChatLoginPlugin.setShareIntent ();
		isWeChatInstalled = isPackageInstalled("com.tencent.mm", ArkMainActivity.mContext);
        if (isWeChatInstalled) {
            api = WXAPIFactory.createWXAPI(ArkMainActivity.mActivity, getAPPID(), false);
            api.registerApp (getAPPID());
            
            WXWebpageObject webpage = new WXWebpageObject();
    		webpage.webpageUrl = url;
    		WXMediaMessage msg = new WXMediaMessage(webpage);
    		msg.title = title;
    		msg.description = message;
    		Activity unityActivity = UnityPlayer.currentActivity;
    		// The thumbnail comes from the Unity activity's assets. On an IOException,
    		// msg.thumbData stays unset and the share is sent without it.
    		Bitmap thumb = null;  
    		try {  
    		    InputStream in = unityActivity.getAssets().open(ImgPath);
    		    thumb = BitmapFactory.decodeStream (in); 
    		    in.close();
    		    ByteArrayOutputStream baos = new ByteArrayOutputStream();   
    		    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    		    thumb.compress(Bitmap.CompressFormat.PNG, 100 , baos);  
    		    msg.thumbData = baos.toByteArray(); 
    		} catch (IOException e) {  
    		    e.printStackTrace();  
    		}

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = getRnd();
            req.message = msg;
            
            if ( sceneidx == 0 ) req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else if ( sceneidx == 1 ) req.scene = SendMessageToWX.Req.WXSceneSession;
            else if ( sceneidx == 2 ) req.scene = SendMessageToWX.Req.WXSceneFavorite;
            api.sendReq(req);            
             
        } else {
            UnityPlayer.UnitySendMessage(ArkMonitorObj, "ShareFailed", "WeChat is not installed");
        }
		
	}	
	
	/**
	 * Only the context is checked for null. The package manager itself comes from
	 * ArkMainActivity.mActivity.
	 */
	private boolean isPackageInstalled (String packagename, Context context) {
		
	    if ( context == null ) return false;
	    
	    PackageManager pm = ArkMainActivity.mActivity.getPackageManager();
	    try {
	    	// Success means the package exists, while NameNotFoundException means it does not. The
	    	// signature data that is fetched is never read.
	    	pm.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    
	}	
}
