/*
 * Callback reporting the billing setup result as a code and a message.
 */
package com.elrora.mmm.listener;

public interface IInAppBillingSetupFinishedListener {
    public void onSetupFinished(int resultCode, String resultMessage);
}
