/*
 * Keeps in-app billing data per product id, pairing each product's details with its purchase info
 * when either one is known. The two add methods merge rather than overwrite: each replaces the map
 * entry with a new item that keeps, from the previous entry, the half it was not given. The query
 * methods read that map, and the has methods guard the getters.
 */
package com.elrora.mmm.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InAppBillingInventory	implements Iterable<InAppBillingInventory.InAppBillingInventoryItem> {
	private Map<String, InAppBillingInventoryItem> map = new HashMap<String, InAppBillingInventoryItem>();

	/**
	 * Throws NullPointerException when productId has no entry, so call hasProductDetails or
	 * hasPurchaseInfo first.
	 */
	public InAppBillingProductDetails getProductDetails(String productId) {
		return map.get(productId).productDetails;
	}
	
	public InAppBillingPurchaseInfo getPurchase(String productId) {
		return map.get(productId).purchaseInfo;
	}

	public boolean hasPurchaseInfo(String productId) {
		return map.containsKey(productId) && map.get(productId).purchaseInfo != null;
	}
	
	public boolean hasProductDetails(String productId) {
		return map.containsKey(productId) && map.get(productId).productDetails != null;
	}
	
	/**
	 * Returns the ids that have purchase info, in HashMap order, so the order is not fixed.
	 */
	public List<String> getAllOwnedProducts() {
		ArrayList<String> ownedProducts = new ArrayList<String>();
		for(String productId : map.keySet()) {
			if(map.get(productId).purchaseInfo != null) {
				ownedProducts.add(productId);
			}
		}
		
		return ownedProducts;
	}

	public void addProductDetails(InAppBillingProductDetails details) {
		InAppBillingPurchaseInfo purchaseInfo = null;
		// Keeps an earlier purchase: after addPurchaseInfo(p) and then addProductDetails(d) for
		// the same id, the new item holds both d and p.
		if(hasProductDetails(details.productId) || hasPurchaseInfo(details.productId)) {
			purchaseInfo = map.get(details.productId).purchaseInfo;
		}
		
		map.put(details.productId, new InAppBillingInventoryItem(details.productId, details, purchaseInfo));
	}
	
	public void addPurchaseInfo(InAppBillingPurchaseInfo purchaseInfo) {
		InAppBillingProductDetails details = null;
		if(hasProductDetails(purchaseInfo.productId) || hasPurchaseInfo(purchaseInfo.productId)) {
			details = map.get(purchaseInfo.productId).productDetails;
		}
		
		map.put(purchaseInfo.productId, new InAppBillingInventoryItem(purchaseInfo.productId, details, purchaseInfo));
	}

	@Override
	public Iterator<InAppBillingInventoryItem> iterator() {
		return map.values().iterator();
	}
	
	public static class InAppBillingInventoryItem {
		public final String productId;
		public InAppBillingProductDetails productDetails;
		public InAppBillingPurchaseInfo purchaseInfo;

		private InAppBillingInventoryItem(String productId, InAppBillingProductDetails productDetails, InAppBillingPurchaseInfo purchaseInfo) {
			this.productId = productId;
			this.productDetails = productDetails;
			this.purchaseInfo = purchaseInfo;
		}
	}	
}
