/*
 * Callback receiving a consumed purchase together with a result code and message.
 */
package com.elrora.mmm.listener;

import com.elrora.mmm.business.InAppBillingPurchaseInfo;

public interface IInAppBillingOnConsumeFinishedListener {
    public void onConsumeFinished(InAppBillingPurchaseInfo purchase, int result, String message);
}
