/*
 * Parses one product's JSON description into fields and throws JSONException when the string is
 * not a JSON object; missing keys become empty strings through optString. The type comes from the
 * caller and is not read from the JSON.
 */
package com.elrora.mmm.business;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingProductDetails {
	public final String productId;
	public final String price;
	public final String title;
	public final String description;
	public final String type;
	
	public InAppBillingProductDetails(String type, String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		this.productId = object.optString("productId");
		this.price = object.optString("price");
		this.title = object.optString("title");
		this.description = object.optString("description");
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "ProductId='" + productId +  "', title='" + title + "', price='" + price + "', description='" + description + "'";
	}
}
