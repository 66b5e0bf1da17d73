/*
 * Runs the upgrade page against two store billing doubles and checks the shown state and the
 * user's role after each outcome. The installed default store ends a buy cancelled; PaidStore
 * instead records the purchase in its owned map and prepares the result the store would return,
 * which a test passes to onActivityResult with the request code the page used. The server then
 * refuses the purchase, so every path ends with the page enabled and the role still
 * LimitedPatient, and an owned purchase is consumed by the next inventory, whether the page's or
 * the login's.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elrora.configuration.SystemRoles;
import com.elrora.mmm.AppRunner;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Screen;
import com.elrora.mmm.NewUser;
import com.elrora.mmm.host.StoreBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class UpgradePageTest {

    /** The store set to paid: a purchase completes and stays owned until it is consumed. */
    public static class PaidStore extends StoreBillingService {
        /**
         * Built by buy and read by the tests, which hand it to the page as the store's activity
         * result.
         */
        Intent purchaseResult;

        @Override
        protected Bundle buy(String productId, String type, String payload) {
            try {
                // purchaseState 0 marks a completed purchase; the token is also the key into
                // owned, so consuming that token empties the map.
                String json = new JSONObject().put("productId", productId).put("purchaseState", 0)
                        .put("developerPayload", payload).put("purchaseToken", "token-" + productId).toString();
                owned.put("token-" + productId, json);
                purchaseResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                        .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
            } catch (Exception e) {
                // JSONObject.put declares a checked JSONException, rethrown unchecked here.
                throw new IllegalStateException(e);
            }
            Bundle answer = new Bundle();
            // The page launches this pending intent as an intent sender; the tests read its
            // request code back through getLastIntentSenderRequest.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /**
     * The price shows once the product list has loaded, so every test starts from a page with its
     * products in place.
     */
    static UpgradePage openPage() {
        UpgradePage page = NewUser.open(UpgradePage.class);
        NewUser.waitFor(page, "EUR 4.00");
        return page;
    }

    @Test
    public void listsTheProductsAndABuyEndsUnpaid() throws Exception {
        Activity page = openPage();
        String screen = Screen.describe(page);
        assertTrue(screen, screen.contains("EUR 10.80") && screen.contains("Save 25%") && screen.contains("Free version"));

        Screen.tap(page, "EUR 4.00");
        // The default store cancels the buy, so the page reports it and keeps the package row
        // enabled for another try.
        assertEquals("Unable to buy item. (cancelled by the user)", ShadowToast.getTextOfLatestToast());
        assertTrue(page.findViewById(R.id.packageOneRelativeLayout).isEnabled());
        assertEquals(SystemRoles.LimitedPatient, MMMApplication.getConfiguration().getCurrentRole(page));
    }

    @Test
    public void aPaidPurchaseIsSentToTheServerWhichRefusesIt() throws Exception {
        StoreBillingService.install(RuntimeEnvironment.getApplication(), PaidStore.class);
        // install sets current, which is then cast to reach purchaseResult and owned.
        PaidStore store = (PaidStore) StoreBillingService.current;
        UpgradePage page = openPage();
        Screen.tap(page, "EUR 4.00");
        // The request code must be the one the page launched the buy with, otherwise the page
        // would not take the result as its own.
        page.onActivityResult(shadowOf(page).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.purchaseResult);
        NewUser.waitFor(() -> "The server could not verify the purchase.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.findViewById(R.id.packageOneRelativeLayout).isEnabled());
        assertEquals("Free version", ((TextView) page.findViewById(R.id.versionTopTextView)).getText().toString());
        assertEquals(SystemRoles.LimitedPatient, MMMApplication.getConfiguration().getCurrentRole(page));

        // The refused purchase stays owned until the page's next inventory consumes it.
        assertEquals(1, store.owned.size());
        openPage();
        // Opening a new page runs its inventory, which consumes the refused purchase left in
        // owned.
        NewUser.waitFor(store.owned::isEmpty);
    }

    @Test
    public void aCancelledPurchaseResultEndsUnpaid() throws Exception {
        StoreBillingService.install(RuntimeEnvironment.getApplication(), PaidStore.class);
        UpgradePage page = openPage();
        Screen.tap(page, "EUR 4.00");
        // A cancelled result carries no data; the test passes an arbitrary request code and the
        // page still reports the cancel.
        page.onActivityResult(1234321, Activity.RESULT_CANCELED, null);
        assertEquals("The purchase was cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(page.findViewById(R.id.packageOneRelativeLayout).isEnabled());
    }

    @Test
    public void loginChecksTheOwnedPurchasesAndGoesOn() throws Exception {
        // Signs up a new account, which logs in and opens the wizard.
        NewUser.signUp();

        // The store holds an owned purchase; the next start logs in with the stored credentials.
        StoreBillingService.current.owned.put("token-1", "{\"productId\":\"one\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}");
        NewUser.open(LoginPage.class);
        // The login goes on to the top-level page while the owned purchase is checked; the wait
        // below passes once it has been consumed.
        assertEquals(TopLevelPage.class.getName(), NewUser.nextActivity().getComponent().getClassName());
        NewUser.waitFor(StoreBillingService.current.owned::isEmpty);
    }

    @Test
    public void learnMoreOfAGatedJobOpensTheUpgradePage() throws Exception {
        Activity steps = NewUser.open(ExerciseStepSettingsPage.class);
        // "Learn more" on a gated job's settings page leads to the upgrade page.
        Screen.tap(steps, "Learn more");
        assertEquals(UpgradePage.class.getName(), shadowOf(steps).getNextStartedActivity().getComponent().getClassName());
    }
}
