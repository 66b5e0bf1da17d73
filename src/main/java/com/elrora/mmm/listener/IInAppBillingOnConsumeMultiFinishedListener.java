/*
 * Callback for consuming several purchases at once, with purchases, results and messages given as
 * separate lists.
 */
package com.elrora.mmm.listener;

import com.elrora.mmm.business.InAppBillingPurchaseInfo;

import java.util.List;

public interface IInAppBillingOnConsumeMultiFinishedListener {
    public void onConsumeMultiFinished(List<InAppBillingPurchaseInfo> purchases, List<Integer> results, List<String> messages);
}
