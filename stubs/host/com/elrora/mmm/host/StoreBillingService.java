/*
 * A stand-in for the app store's billing service, in its place for the Robolectric host: the app
 * binds it by the store's intent and speaks to it over the binder contract of InAppBillingManager.
 * It answers unpaid: it lists every product asked for with a title, price and saving of its own
 * listing, holds no owned purchases, and a purchase never completes (it ends as cancelled by the
 * user). No payment is taken or granted here.
 */
package com.elrora.mmm.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.elrora.mmm.business.InAppBillingManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class StoreBillingService extends Service {

    /** The store bound for the current test or start. */
    public static StoreBillingService current;

    /** Purchase token → purchase JSON of the purchases owned and not consumed. */
    public final Map<String, String> owned = new LinkedHashMap<String, String>();

    /** Makes a service of this class the one that binding the store's intent reaches. */
    public static void install(Application app, Class<? extends StoreBillingService> type) {
        Intent bind = new Intent(InAppBillingManager.SERVICE_ACTION).setPackage(InAppBillingManager.SERVICE_PACKAGE);
        current = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingManager.SERVICE_PACKAGE, type.getName()), current.onBind(bind));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The answer to a purchase: here always cancelled by the user. */
    protected Bundle buy(String productId, String type, String payload) {
        return response(1);
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(InAppBillingManager.DESCRIPTOR);
            data.readInt();
            data.readString();
            Bundle answer = response(0);
            if (code == InAppBillingManager.GET_BUY_INTENT) {
                answer = buy(data.readString(), data.readString(), data.readString());
            } else if (code == InAppBillingManager.GET_SKU_DETAILS) {
                data.readString();
                ArrayList<String> details = new ArrayList<String>();
                for (String productId : data.readBundle().getStringArrayList("ITEM_ID_LIST")) {
                    details.add(listing(productId));
                }
                answer.putStringArrayList("DETAILS_LIST", details);
            } else if (code == InAppBillingManager.GET_PURCHASES) {
                ArrayList<String> signatures = new ArrayList<String>();
                for (int i = 0; i < owned.size(); i++) {
                    signatures.add("");
                }
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            } else if (code == InAppBillingManager.CONSUME_PURCHASE) {
                answer = response(owned.remove(data.readString()) != null ? 0 : 8);
            }
            reply.writeBundle(answer);
            return true;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The listing: a product id ending in a number of months costs 4.00 a month, less a saving for longer terms. */
    private static String listing(String productId) {
        Matcher months = Pattern.compile("(\\d+)\\D*$").matcher(productId);
        int count = months.find() ? Integer.parseInt(months.group(1)) : 1;
        int saving = count >= 12 ? 25 : count >= 6 ? 15 : count >= 3 ? 10 : 0;
        try {
            return new JSONObject().put("productId", productId).put("type", "inapp")
                    .put("title", count + (count == 1 ? " month" : " months"))
                    .put("price", String.format(Locale.US, "EUR %.2f", count * 4.0 * (100 - saving) / 100))
                    .put("description", saving > 0 ? "Save " + saving + "%" : "").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
