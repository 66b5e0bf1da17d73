package com.elrora.mmm.business;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON and its signature, with the fields the
 * app reads taken out of the JSON. Type comes from the caller, not from the JSON.
 */
public class InAppBillingPurchaseInfo {
	public final String productId;
	public final String type;
	/** 0 purchased, 1 cancelled, 2 refunded. */
	public final int purchaseState;
	public final String developerPayload;
	public final String token;
	public final String originalJson;
	public final String signature;

	public InAppBillingPurchaseInfo(String type, String json, String signature) throws JSONException {
		JSONObject object = new JSONObject(json);
		this.productId = object.optString("productId");
		this.purchaseState = object.optInt("purchaseState");
		this.developerPayload = object.optString("developerPayload");
		this.token = object.optString("purchaseToken");
		this.type = type;
		this.originalJson = json;
		this.signature = signature;
	}
}
