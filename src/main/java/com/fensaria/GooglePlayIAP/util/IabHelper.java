/*
 * Binds to the Play Store billing service, then lets the game buy, list and consume one-time
 * products. startSetup must connect before anything else, since the other calls use the bound
 * mService. A purchase keeps the async flag set from launchPurchaseFlow until the host activity
 * passes the screen's result to handleActivityResult, so no query or consume can start in between.
 * Purchase data is checked against the public key only when key verification is on, for new
 * purchases and for those a query lists.
 */
package com.fensaria.GooglePlayIAP.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/* Talks to the Play Store's in-app billing service (API version 3). Queries and consumes run off
   the main thread and answer their listener on the main thread; one async operation runs at a time. */
public class IabHelper {
	/**
	 * Non-negative codes are the store's own responses; the negative ones are this helper's codes
	 * for errors found on the device, such as a failed remote call or a bad signature.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	/**
	 * When false, verified() accepts every purchase without checking its signature.
	 */
	boolean mKeyVerify;
	boolean mDebugLog = false;
	/**
	 * Becomes true only when the service reports API version 3 billing as supported; a
	 * RemoteException during setup leaves it unchanged.
	 */
	boolean mSetupDone = false;
	boolean mAsyncInProgress = false;
	IInAppBillingService mService;
	/**
	 * Set by launchPurchaseFlow so handleActivityResult can tell the pending purchase's result
	 * from other activity results.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey, boolean keyVerify) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
		mKeyVerify = keyVerify;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Answers the listener from onServiceConnected, or at once with code 3 if the bind is refused.
	 * A later disconnect sets mService to null but leaves mSetupDone as it was.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		// The explicit package limits the bind to the Play Store app; newer Android versions
		// refuse implicit service intents.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public synchronized boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Throws instead of waiting, so a second operation fails with IabAsyncInProgressException and
	 * has to be retried after the first one answers.
	 */
	synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start " + operation + " while another async operation is in progress.");
		mAsyncInProgress = true;
	}

	public synchronized void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/**
	 * Clears the flag on the worker thread before posting, so the listener on the main thread can
	 * start the next operation at once.
	 */
	void answer(Runnable listenerCall) {
		flagEndAsync();
		new Handler(Looper.getMainLooper()).post(listenerCall);
	}

	/**
	 * On success the flag stays set and the listener is kept until handleActivityResult. On any
	 * failure the flag is cleared and the listener is called directly on the caller's thread with
	 * a null purchase; a RemoteException is reported as -1004.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku + ".");
		} catch (RemoteException | IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase flow: " + e);
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false without touching the flag for a result that isn't the pending purchase's.
	 * Otherwise the first failing check decides: cancelled screen (1), store error code, missing
	 * data or signature (-1002), bad signature (-1003), unparsable JSON (-1002).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// With a fresh Intent the extras are null, getResponseCode reads 0, and RESULT_OK with no
		// data ends as -1002.
		if (data == null)
			data = new Intent();
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK)
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else if (purchaseData == null || dataSignature == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
		else if (!verified(purchaseData, dataSignature))
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else try {
			purchase = new Purchase(purchaseData, dataSignature);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		} catch (JSONException e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
		}
		if (mDebugLog)
			Log.d("IabHelper", "Purchase result: " + result.getMessage());
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	boolean verified(String signedData, String signature) {
		return !mKeyVerify || Security.verifyPurchase(mSignatureBase64, signedData, signature);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	/**
	 * The query runs on a new thread; sku details are fetched only when querySkuDetails is true,
	 * otherwise queryInventory gets null and reads owned purchases only.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryInventory(inv, querySkuDetails ? moreItemSkus : null);
				answer(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Makes blocking service calls, so it must run off the main thread. Owned purchases are read
	 * page by page until the continuation token is null or empty. A purchase that fails
	 * verification is skipped without changing the result, and a sku seen twice keeps the later
	 * purchase.
	 */
	IabResult queryInventory(Inventory inv, List<String> skus) {
		try {
			String continueToken = null;
			do {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				if (getResponseCode(owned) != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(getResponseCode(owned), "Error querying owned items.");
				ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					if (!verified(purchaseDataList.get(i), signatureList.get(i)))
						continue;
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null && continueToken.length() > 0);

			if (skus != null && !skus.isEmpty()) {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
				if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(getResponseCode(skuDetails), "Error querying sku details.");
				for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
					SkuDetails d = new SkuDetails(json);
					// Details are keyed by the productId inside each entry, so a requested sku the
					// store doesn't return gets no entry.
					inv.mSkuMap.put(d.getJson().getString("productId"), d);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in inventory.");
		}
	}

	/**
	 * The purchase token names what to consume. Any non-zero store response is a failure, and the
	 * listener gets the same Purchase object back on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult r;
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
					r = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult result = r;
				answer(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads RESPONSE_CODE as any Number; a null bundle or an absent key counts as 0 (OK), while a
	 * bundle holding the Long 7 gives 7.
	 */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}
}
