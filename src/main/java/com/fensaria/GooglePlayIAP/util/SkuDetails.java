/*
 * Wraps one store details entry as a parsed JSON object; invalid JSON throws JSONException.
 */
package com.fensaria.GooglePlayIAP.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public JSONObject getJson() {
		return mJson;
	}
}
