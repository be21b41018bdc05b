/*
 * Bridges Google Play in-app billing to a Unity scene by wrapping an IabHelper and reporting
 * results as JSON strings sent to the Unity object "ArkObject". One shared instance holds the
 * helper, the configured SKU list and the last fetched Inventory. initGooglePlayIAP must run
 * first, because the other public methods return early while the helper is null. Setup triggers an
 * inventory query whose result is cached. Purchases complete through the activity-result callback.
 * Consumption uses the cached inventory and, when the SKU is missing, re-queries and retries
 * through a pending-consume flag.
 */
package com.fensaria.GooglePlayIAP;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fensaria.ArkLog;
import com.fensaria.ArkMainActivity;
import com.fensaria.GooglePlayIAP.util.IabHelper;
import com.fensaria.GooglePlayIAP.util.IabResult;
import com.fensaria.GooglePlayIAP.util.Inventory;
import com.fensaria.GooglePlayIAP.util.Purchase;
import com.fensaria.GooglePlayIAP.util.Security;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAPPlugin {
	/**
	 * Created on the first getInst call and reused afterwards, so every caller shares the same
	 * helper, inventory and pending-consume state.
	 */
	static GooglePlayIAPPlugin inst = null;
	
    boolean		_isTestMode;
    final String   	GoogleTag = "ArkObject";
    final int		GOOGLEPLAY_IAP_REQUEST = 10002;
	/**
	 * Configured SKUs in the order given at init; the owned-purchase and SKU-detail replies
	 * iterate this list, so SKUs not listed here never appear in them.
	 */
	JSONArray	googlePlayIapList;
	/**
	 * Last inventory from setup or from mGotInventoryListener; consume reads it, and a successful
	 * consume erases the SKU from it.
	 */
	Inventory	_inventory;
    /**
     * Pending-consume state, set when a consume finds no cached purchase, so the next inventory
     * result goes to the consume path instead of GetOwnPurchaseCallback.
     */
    String	_isReadyConsumeSku;
    boolean	_isReadyConsume = false;
    IabHelper   googlePlayHelper = null;
    /**
     * Passed to IabHelper and, in this class, only decides whether test-mode logging runs
     * signature verification.
     */
    boolean keyVerify = false;
    String _googlePublicKey;
	public static GooglePlayIAPPlugin getInst() {
		if (inst == null)
			inst = new GooglePlayIAPPlugin();
		return inst;
	}

	/* GooglePlay IAP Method */
	public void initGooglePlayIAP(String _googlePlayPublicKey, String _Googleskulist, boolean isTestMode, boolean keyverify) {
    	ArkLog.isShowLog(isTestMode);
    	_isTestMode = isTestMode;

        this._googlePublicKey = _googlePlayPublicKey;
        keyVerify = keyverify;

    	// Split on commas without trimming, so "a, b" yields "a" and " b" with a leading space.
    	String[] skus =_Googleskulist.split(",");
    	googlePlayIapList= new JSONArray();
    	
    	for (int i = 0; i < skus.length; i++) {    		
    		googlePlayIapList.put(skus[i]);
    	}

        googlePlayHelper = new IabHelper(ArkMainActivity.mContext, _googlePlayPublicKey,keyverify);
        googlePlayHelper.enableDebugLogging(isTestMode);

        //startSetup this will initiate the google play client
        googlePlayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On setup failure only InitCallback is sent with the code and message; no
                // inventory query starts.
                if (!result.isSuccess()){
                	//tell unity about result
                	UnityPlayer.UnitySendMessage("ArkObject", "InitCallback", CreateGoogleIabResultJson(result).toString());
                	return;
                }

                //need to check asynchronous inventory query is in progress
                try {
                    // If another async operation is running, this returns without sending
                    // InitCallback, so Unity gets no init reply in that case.
                    if (!googlePlayHelper.isSetupDone() || googlePlayHelper.isAsyncInProgress()){
                        return;
                    }        
                    googlePlayHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result,Inventory inv) {
                            // InitCallback carries the same code/msg shape for success and
                            // failure, so the receiver must tell them apart by code.
                            if (result.isFailure())
                            {
                            	UnityPlayer.UnitySendMessage("ArkObject", "InitCallback", CreateGoogleIabResultJson(result).toString());
                                return;
                            }
                            else{
                            	//store inventory information for later use
                                _inventory = inv;
                                try {
                                	UnityPlayer.UnitySendMessage("ArkObject", "InitCallback", CreateGoogleIabResultJson(result).toString());
								} catch (Exception e) {
									UnityPlayer.UnitySendMessage("ArkObject", "InitCallback", CreateGoogleIabResultJson(result).toString());
									e.printStackTrace();
								}
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }

            }
        });
	}

	/**
	 * payLoad becomes the purchase's developer payload, which later comes back as purchase_id in
	 * the consume reply.
	 */
	public void googlePlayPurchaseRequest(String sku, final String payLoad) {

        if(googlePlayHelper == null)
        	return;

        // Routes activity results into handleActivityResult, which finishes the purchase flow and
        // then calls mPurchaseFinishedListener. It is registered again on every request.
        ArkMainActivity.registerOnActivityResultCallBack(new ArkMainActivity.cbEvent() {
			
			@Override
			public void cbEvent(int requestCode, int responseCode, Intent Data) {
			
				googlePlayHelper.handleActivityResult(requestCode, responseCode, Data);
				
			}
		});
        
        if(googlePlayHelper != null){       
            // Clears the helper's in-progress flag so launchPurchaseFlow is not refused because an
            // earlier async operation never ended.
            googlePlayHelper.flagEndAsync();
        }

	    try {
            // GOOGLEPLAY_IAP_REQUEST (10002) is the request code that ties the returning activity
            // result to this flow.
            googlePlayHelper.launchPurchaseFlow(ArkMainActivity.mActivity,sku,GOOGLEPLAY_IAP_REQUEST,mPurchaseFinishedListener,payLoad);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
	}

	public void googlePlayGetOwnPurchaseQuery() {

		if(googlePlayHelper == null)
        	return;

		// Posting to the main looper makes the query start on the main thread whichever thread
		// called this method.
		Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    googlePlayHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    // A busy helper is reported through the same listener with code -1, so a
                    // pending consume or GetOwnPurchaseCallback still gets a failure reply.
                    mGotInventoryListener.onQueryInventoryFinished(new IabResult(-1, e.getMessage()), null);
                }
            }
        });
	}

	public void googlePlayConsumeRequest(String sku){
		if(googlePlayHelper == null){
			ArkLog.e("ArkObject", "googlePlayConsumeRequest googlePlayHelper==null");
			return;
		}

	    // With no cached inventory (setup or its query has not succeeded), this returns without
	    // any ConsumeCallback.
	    if(_inventory == null)
	        return;
	    
    	// Example: a SKU bought after the last query is not cached. The flag is set and inventory
    	// is re-queried, and mGotInventoryListener calls back into this method once the SKU is
    	// found.
    	if(!_inventory.hasPurchase(sku)){//purchases list didn't contain the purchase.
        	_isReadyConsume = true;
        	_isReadyConsumeSku = sku;
        	googlePlayGetOwnPurchaseQuery();
    	}
    	else{
   			final Purchase purchase = _inventory.getPurchase(sku);

	        Handler mainHandler = new Handler(Looper.getMainLooper());
	        mainHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	googlePlayHelper.consumeAsync(purchase,mConsumeFinishedListener);
	                } catch (IabHelper.IabAsyncInProgressException e) {
	                    e.printStackTrace();
	                    // A busy helper is turned into a failed consume with code -1, so Unity
	                    // still receives ConsumeCallback.
	                    mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(-1, e.getMessage()));
	                }
	            }
	        });
    	}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Only result fields are read here because purchase may be null on failure.
            if (googlePlayHelper == null || result.isFailure()){
            	UnityPlayer.UnitySendMessage("ArkObject", "PurchaseRequestFailed", googleFailedResponseToJSON(result.getResponse(), result.getMessage()));
                return;
            }

            //in test mode, log whether the purchase signature verifies
            if(_isTestMode)
            {
            	String signedData = "";
            	String signature = "";
            	signedData = purchase.getOriginalJson();
            	signature  = purchase.getSignature();
            	
			boolean verifiedOK = true;
            	
            	if(keyVerify)
            		verifiedOK = Security.verifyPurchase(_googlePublicKey, signedData, signature);

                ArkLog.v(GoogleTag , Boolean.toString(verifiedOK));
            }

            UnityPlayer.UnitySendMessage("ArkObject", "CheckPurchase", CreateGooglePurchaseCheckJson(purchase).toString());

        }
    };

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

	    @Override
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	         // On failure with a consume pending, the flag is cleared and ConsumeCallback reports
	         // the pending SKU; otherwise the failure goes to GetOwnPurchaseCallback.
	         if (result.isFailure()) {
	            if(_isReadyConsume)
	            {
	            	_isReadyConsume = false;
	            	UnityPlayer.UnitySendMessage("ArkObject", "ConsumeCallback", CreateGoogleConsumeFailedJson(result.getResponse(), result.getMessage(), _isReadyConsumeSku).toString());
	            }
	            else
	            	UnityPlayer.UnitySendMessage("ArkObject", "GetOwnPurchaseCallback", CreateGoogleIabResultJson(result).toString());
	         }
	         else {
	            _inventory = inventory;

	            if(_isReadyConsume)
	            {
	            	if(_inventory.hasPurchase(_isReadyConsumeSku))
	            	{
	            		// The re-entry now finds the purchase in the refreshed cache and posts
	            		// consumeAsync. The flag stays set until mConsumeFinishedListener clears
	            		// it.
	            		googlePlayConsumeRequest(_isReadyConsumeSku);
	            	}
	            	else
	            	{
	            		// Copied before clearing so the failure reply can still name the SKU.
	            		String missingSku = _isReadyConsumeSku;
	            		_isReadyConsume = false;
		                _isReadyConsumeSku = null;
		                UnityPlayer.UnitySendMessage("ArkObject", "ConsumeCallback", CreateGoogleConsumeFailedJson(-1, "Didn't find the sku in the list which have been purchased.", missingSku).toString());
	            	}
	            	
	            }
	            else{
            	    // Any exception while building the reply is only printed, and Unity then
            	    // receives no GetOwnPurchaseCallback.
            	    try {
		                UnityPlayer.UnitySendMessage("ArkObject", "GetOwnPurchaseCallback", CreateGoogleHavePurchasedResultJson(inventory).toString());
					} catch (Exception e) {
						e.printStackTrace();
					}		                	
	            }	
	         }
	    }
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    @Override
	    public void onConsumeFinished(Purchase purchase, IabResult result) {

        // Clears pending state for both entry paths, the direct consume and the one retried after
        // a re-query.
        if(_isReadyConsume)
        {
            _isReadyConsume = false;
            _isReadyConsumeSku = null;
        }

	        if (result.isSuccess()) {
	            // Erasing keeps the cache in step, so a repeated consume of the same SKU takes the
	            // re-query path instead of reusing a consumed purchase.
	            _inventory.erasePurchase(purchase.getSku());//remove the purchase from inventory
	            if(_isTestMode)
	            	ArkLog.v(GoogleTag , purchase.getSku() + "consume success!");
	        }
	        else{
         	if(_isTestMode)
         		ArkLog.v(GoogleTag , purchase.getSku() + "consume fail! " + result.getMessage());
	        }

	        // Sent for success and failure alike; the code field distinguishes them.
	        UnityPlayer.UnitySendMessage("ArkObject", "ConsumeCallback", CreateGoogleConsumeResultJson(result, purchase).toString());	        
	    }
	};


	/**
	 * Returns a string rather than a JSONObject, falling back to "{}" if encoding fails.
	 */
	protected String googleFailedResponseToJSON(int code, String errorString)
	{
		JSONObject jObject = new JSONObject();
		try{
			jObject.put("pay_type", "GooglePlay");
			jObject.put("code", code);
			jObject.put("msg", errorString);
            return jObject.toString();
		}
		catch (JSONException e) {
			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			return "{}";
		}
	}

	protected JSONObject CreateGoogleIabResultJson(IabResult result)
	{
		try{
			JSONObject jObject = new JSONObject();
			jObject.put("pay_type", "GooglePlay");
			jObject.put("code", result.getResponse());
			jObject.put("msg", result.getMessage());
            return jObject;
		}
		catch (JSONException e) {
			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			return new JSONObject();
		}
	}

	/**
	 * bundle_id comes from the package name of Unity's current activity, sent with the signature
	 * and signed data for checking.
	 */
	protected JSONObject CreateGooglePurchaseCheckJson(Purchase purchase)
	{
		try {
			String signedData = "";
			signedData = purchase.getOriginalJson();
			JSONObject jObject = new JSONObject();

			jObject.put("signature", purchase.getSignature());
			jObject.put("signed_data", signedData);
			jObject.put("bundle_id", UnityPlayer.currentActivity.getPackageName());
            			
			return jObject;
		} catch (JSONException e) {
    			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
    			return new JSONObject();
		}
	}
		
	/**
	 * Walks the configured list, not the inventory. With list "a,b,c" and only b owned, the array
	 * holds one entry for b. A SKU whose original JSON fails to parse throws JSONException, and
	 * the whole reply becomes an empty object.
	 */
	protected JSONObject CreateGoogleHavePurchasedResultJson(Inventory inventory)
	{
		try{            			
			JSONArray 	jArray = new JSONArray();
			JSONObject	jInArray;
			
			for (int i = 0; i < googlePlayIapList.length(); i++) {
        			String sku = googlePlayIapList.getString(i);
        			if(inventory.hasPurchase(sku))
        			{
        				String signedData = inventory.getPurchase(sku).getOriginalJson();
        				jInArray = new JSONObject();
        				jInArray.put("sku", sku);
        				jInArray.put("signature", inventory.getPurchase(sku).getSignature());
        				jInArray.put("signed_data", signedData);
        				jInArray.put("signedjsonobj", new JSONObject(signedData));
        				jArray.put(jInArray);
        			}
	        }
	
        	JSONObject jObject = new JSONObject();
        	jObject.put("havepurchased",jArray);

        	return jObject;
		}
		catch (JSONException e) {
			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			return new JSONObject();
		}
	}


	/**
	 * purchase_id holds the developer payload passed to googlePlayPurchaseRequest.
	 */
	protected JSONObject CreateGoogleConsumeResultJson(IabResult result, Purchase purchase)
	{
		try {
			JSONObject jObject = new JSONObject();

			jObject.put("code", result.getResponse());
			jObject.put("msg", result.getMessage());
			jObject.put("sku", purchase.getSku());
			jObject.put("purchase_id", purchase.getDeveloperPayload());
			jObject.put("receiptInfo", purchase.getOriginalJson());

			return jObject;
		} catch (JSONException e) {
			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			return new JSONObject();
		}
	}

	protected JSONObject CreateGoogleConsumeFailedJson(int code, String message, String sku)
	{
		try {
			JSONObject jObject = new JSONObject();

			jObject.put("code", code);
			jObject.put("msg", message);
			jObject.put("sku", sku);

			return jObject;
		} catch (JSONException e) {
			ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			return new JSONObject();
		}
	}
	
	public void GetSkuDetail()
	{
		if(googlePlayHelper == null) 
		{
			ArkLog.e("ArkObject", "GetSkuDetail failed: please initial first");
			return;
		}
		
		try {
			List<String> skus = new ArrayList<String>();
			for(int i=0; i<googlePlayIapList.length(); i++)
			{
				skus.add((googlePlayIapList.get(i)).toString());
			}
			
			// true asks for SKU details for the configured SKUs; the empty list requests no
			// subscription SKUs.
			googlePlayHelper.queryInventoryAsync(true, skus, new ArrayList<String>(), new GetSkuDetailCallback());
		} catch (Exception e) {
			ArkLog.e("ArkObject", "GetSkuDetail fail: " + e.toString());
			// An empty string is the failure signal for GetSkuDetailCallback.
			UnityPlayer.UnitySendMessage("ArkObject", "GetSkuDetailCallback", "");
		}
	}
	
	/**
	 * Builds a map from each configured SKU to its details JSON string, or to an empty object when
	 * the inventory has no details for it.
	 */
	class GetSkuDetailCallback implements IabHelper.QueryInventoryFinishedListener
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			if(result.isFailure()) // failed
			{
				UnityPlayer.UnitySendMessage("ArkObject", "GetSkuDetailCallback", "");
			}
			else // succeed
			{
				JSONObject skuObj = new JSONObject();
				String	sDetail	= "";
				try {
					for(int i=0; i<googlePlayIapList.length(); i++)
					{
						String sku = (googlePlayIapList.get(i)).toString();
						if(inv.hasDetails(sku))
						{
							skuObj.put(sku, inv.getSkuDetails(sku).getJson());
						}
						else
						{
							skuObj.put(sku, new JSONObject());
						}
					}
					// If an exception stops the loop, sDetail stays "", so Unity gets the same
					// empty reply as a failed query.
					sDetail	= skuObj.toString();
				} catch (Exception e) {
					ArkLog.e("ArkObject", "GetSkuDetailCallback error: " + e.toString());
				}
				UnityPlayer.UnitySendMessage("ArkObject", "GetSkuDetailCallback", sDetail);
			}
		}
	}
}
