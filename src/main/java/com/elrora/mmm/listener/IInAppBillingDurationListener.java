/*
 * Returns an integer payment duration for a given product id.
 */
package com.elrora.mmm.listener;

public interface IInAppBillingDurationListener {
    int getPaymentDurationForProduct(String productId);
}
