/*
 * Callback delivering a purchase result code, a message and the purchase info.
 */
package com.elrora.mmm.listener;

import com.elrora.mmm.business.InAppBillingPurchaseInfo;

public interface IInAppBillingPurchaseFinishedListener {
    public void onPurchaseFinished(int result, String message, InAppBillingPurchaseInfo info);
}
