/*
 * Callback delivering a query result code, a message and an inventory.
 */
package com.elrora.mmm.listener;

import com.elrora.mmm.business.InAppBillingInventory;

public interface IInAppBillingQueryFinishedListener {
    public void onQueryFinished(int result, String message, InAppBillingInventory inv);
}
