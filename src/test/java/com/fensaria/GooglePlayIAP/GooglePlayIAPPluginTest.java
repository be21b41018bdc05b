/*
 * Drives the Google Play plug-in against the BillingServiceStandIn store bound in
 * UnityAnswers.startGame, and reads the plug-in's answers as Unity messages through await.
 * Purchases are built as JSON and signed with a key pair made once per class, so the plug-in's key
 * check can accept or refuse them. The plug-in starts the purchase screen with request code 10002,
 * so answerPurchase feeds results back through ArkMainActivity under that code.
 */
package com.fensaria.GooglePlayIAP;

import static com.fensaria.UnityAnswers.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.fensaria.ArkMainActivity;
import com.fensaria.UnityAnswers;
import com.fensaria.GooglePlayIAP.util.IabHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPPluginTest {
	static KeyPair keys;
	final GooglePlayIAPPlugin plugin = GooglePlayIAPPlugin.getInst();
	BillingServiceStandIn store;

	@BeforeClass
	public static void makeKeys() throws Exception {
		// One RSA pair serves every test in the class; getEncoded gives the X.509 form that
		// Security expects after Base64 decoding.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	static String purchase(String sku) {
		// The developer payload is always order-1, which the consume answer reports as
		// purchase_id.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"developerPayload\":\"order-1\"}";
	}

	void own(String sku) throws Exception {
		store.addPurchase(purchase(sku), sign(purchase(sku)));
	}

	/**
	 * Uses the same algorithm and charset as Security.verifyPurchase, so a matching pair verifies
	 * and a signature made for another sku does not.
	 */
	static String sign(String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	@Before
	public void setUp() throws Exception {
		store = UnityAnswers.startGame();
		store.addProduct("gem_10", "0.99 USD");
	}

	void init(boolean keyVerify) throws Exception {
		// The list names gem_50, which setUp never offers, yet InitCallback must still report code
		// 0 with the inventory refresh message.
		plugin.initGooglePlayIAP(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "gem_10,gem_50", true, keyVerify);
		assertEquals("{\"pay_type\":\"GooglePlay\",\"code\":0,\"msg\":\"Inventory refresh successful.\"}", await("InitCallback"));
	}

	static void answerPurchase(int resultCode, String data, String signature) {
		shadowOf(ArkMainActivity.mActivity).callOnActivityResult(10002, resultCode, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Test
	public void setUpCachesTheOwnedPurchasesAndTheQueryListsThem() throws Exception {
		own("gem_10");
		init(true);
		assertTrue(plugin._inventory.hasPurchase("gem_10"));
		plugin.googlePlayGetOwnPurchaseQuery();
		JSONObject owned = new JSONObject(await("GetOwnPurchaseCallback")).getJSONArray("havepurchased").getJSONObject(0);
		assertEquals("gem_10", owned.getString("sku"));
		assertEquals(sign(purchase("gem_10")), owned.getString("signature"));
		assertEquals("t-gem_10", owned.getJSONObject("signedjsonobj").getString("purchaseToken"));
	}

	@Test
	public void skuDetailsListThePricesAndEmptyForUnknownSkus() throws Exception {
		init(true);
		// Only gem_10 has a price in the store, so gem_50 maps to an empty object instead of being
		// left out.
		plugin.GetSkuDetail();
		assertEquals("{\"gem_10\":{\"productId\":\"gem_10\",\"type\":\"inapp\",\"price\":\"0.99 USD\"},\"gem_50\":{}}", await("GetSkuDetailCallback"));
	}

	@Test
	public void paidPurchaseIsCheckedAndCancelledOneFails() throws Exception {
		own("gem_50");
		init(true);
		plugin.googlePlayPurchaseRequest("gem_10", "order-1");
		// The purchase screen opens under request code 10002 and leaves the helper busy until its
		// result comes back.
		assertEquals(10002, shadowOf(ArkMainActivity.mActivity).getLastIntentSenderRequest().requestCode);
		// while the purchase screen is open, other requests are refused and Unity is told
		plugin.googlePlayGetOwnPurchaseQuery();
		assertEquals(-1, new JSONObject(await("GetOwnPurchaseCallback")).getInt("code"));
		plugin.googlePlayConsumeRequest("gem_10");
		assertEquals(-1, new JSONObject(await("ConsumeCallback")).getInt("code"));
		// The refused consume must not leave the plug-in marked ready to consume.
		assertFalse(plugin._isReadyConsume);
		plugin.googlePlayConsumeRequest("gem_50");
		assertEquals(-1, new JSONObject(await("ConsumeCallback")).getInt("code"));
		plugin.GetSkuDetail();
		// While busy, the details request answers with empty text instead of a JSON object.
		assertEquals("", await("GetSkuDetailCallback"));
		// A verified result is not reported as a finished purchase; Unity gets CheckPurchase with
		// the signature, the signed data and the package name.
		answerPurchase(Activity.RESULT_OK, purchase("gem_10"), sign(purchase("gem_10")));
		JSONObject check = new JSONObject(await("CheckPurchase"));
		assertEquals(sign(purchase("gem_10")), check.getString("signature"));
		assertEquals(purchase("gem_10"), check.getString("signed_data"));
		assertEquals(ArkMainActivity.mActivity.getPackageName(), check.getString("bundle_id"));

		plugin.googlePlayPurchaseRequest("gem_10", "order-2");
		// A cancelled screen with no data fails with code 1 before any data or signature check.
		answerPurchase(Activity.RESULT_CANCELED, null, null);
		assertEquals("{\"pay_type\":\"GooglePlay\",\"code\":1,\"msg\":\"User canceled.\"}", await("PurchaseRequestFailed"));
	}

	@Test
	public void forgedSignatureIsRefusedOnlyWhenKeyVerifyIsOn() throws Exception {
		// gem_50's data carries gem_10's signature. With key checks on, the query skips it, and
		// the purchase answered with a swapped signature fails with -1003.
		store.addPurchase(purchase("gem_50"), sign(purchase("gem_10")));
		init(true);
		assertFalse(plugin._inventory.hasPurchase("gem_50"));
		plugin.googlePlayPurchaseRequest("gem_10", "order-1");
		answerPurchase(Activity.RESULT_OK, purchase("gem_10"), sign(purchase("gem_50")));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, new JSONObject(await("PurchaseRequestFailed")).getInt("code"));

		// Setting up again with verification off lets the same mismatched purchase into the
		// inventory.
		init(false);
		assertTrue(plugin._inventory.hasPurchase("gem_50"));
	}

	@Test
	public void consumeUsesUpOwnedSkusAndRefusesOthers() throws Exception {
		own("gem_10");
		init(true);
		plugin.googlePlayConsumeRequest("gem_10");
		// receiptInfo carries the original purchase JSON as a quoted string, and purchase_id is
		// its developer payload.
		assertEquals("{\"code\":0,\"msg\":\"Successful consume of sku gem_10\",\"sku\":\"gem_10\",\"purchase_id\":\"order-1\",\"receiptInfo\":"
				+ JSONObject.quote(purchase("gem_10")) + "}", await("ConsumeCallback"));
		assertFalse(plugin._inventory.hasPurchase("gem_10"));

		// bought after the last query: a fresh query finds it
		own("gem_50");
		plugin.googlePlayConsumeRequest("gem_50");
		assertEquals(0, new JSONObject(await("ConsumeCallback")).getInt("code"));

		// gem_50 was consumed once already, so the second request is refused with code -1 and no
		// receipt.
		plugin.googlePlayConsumeRequest("gem_50");
		assertEquals("{\"code\":-1,\"msg\":\"Didn't find the sku in the list which have been purchased.\",\"sku\":\"gem_50\"}", await("ConsumeCallback"));
	}
}
