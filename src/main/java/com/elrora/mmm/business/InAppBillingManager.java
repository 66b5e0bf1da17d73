/*
 * Three flows share one bound binder. startSetup binds the service, checks it on connect and keeps
 * the binder only if the check returns 0. Purchase, inventory and consume calls then go through
 * checkSetup and call(), which writes one Parcel per remote method. A purchase is split across two
 * calls: startPurchase records the request code, type and listener, and handleActivityResult picks
 * them up and verifies the result. startSetup must finish successfully before anything else is
 * called, and dispose ends the manager for good.
 */
package com.elrora.mmm.business;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

import com.elrora.data.ServerCommunication;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.listener.IInAppBillingDurationListener;
import com.elrora.mmm.listener.IInAppBillingOnConsumeFinishedListener;
import com.elrora.mmm.listener.IInAppBillingOnConsumeMultiFinishedListener;
import com.elrora.mmm.listener.IInAppBillingPurchaseFinishedListener;
import com.elrora.mmm.listener.IInAppBillingQueryFinishedListener;
import com.elrora.mmm.listener.IInAppBillingSetupFinishedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-app billing through the store's billing service (version 3), bound by intent and spoken to
 * over its binder. Result codes: 0 OK, the store's own codes 1-8, and negative codes for errors
 * found on this side. Every listener is called on the main thread. A bought purchase is sent to the
 * server for verification, off the main thread, before its listener is called.
 */
public class InAppBillingManager {

	private static final Logger LOG = LoggerFactory.getLogger(InAppBillingManager.class);

	/** How the store's billing service is bound, and the calls of its binder, in this order. */
	public static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String SERVICE_PACKAGE = "com.android.vending";
	public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	/**
	 * Each code is FIRST_CALL_TRANSACTION plus the remote method's position, so changing the
	 * offsets changes which remote method runs.
	 */
	public static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
	public static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
	public static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
	public static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
	public static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

	/**
	 * Written into every call by call(); the service answers according to this API level.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * These codes are negative so they never clash with the store's 0-8. message() prints them as
	 * "error -1001" and so on.
	 */
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
	/** The store's own result codes 1-8 in words. */
	private static final String[] STORE_RESULTS = {"OK", "cancelled by the user", "no network connection",
			"billing is not available", "the item is not available", "invalid request", "error",
			"the item is already owned", "the item is not owned"};

	private final Context context;
	private final Pair<String, String> credentials;
	private final IInAppBillingDurationListener durationListener;
	/**
	 * Bound to the main looper, so runnables posted from worker threads reach listeners on the
	 * main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null once setup has started. startSetup refuses a second call while it is set, and
	 * dispose unbinds only when it is set.
	 */
	private ServiceConnection connection;
	/**
	 * Written by the service callbacks and read by worker threads through checkSetup, hence
	 * volatile. It is null until the support check returns 0, and again after a disconnect or
	 * dispose.
	 */
	private volatile IBinder service;
	private volatile boolean disposed = false;
	/**
	 * Holds only the latest value from getNewPurchasePayload, so an earlier payload no longer
	 * matches.
	 */
	private String payload;
	private int purchaseRequestCode;
	private String purchaseType;
	/**
	 * A non-null value means a purchase is pending; handleActivityResult clears it as it takes the
	 * result.
	 */
	private IInAppBillingPurchaseFinishedListener purchaseListener;

	public InAppBillingManager(Context context, Pair<String, String> credentials, IInAppBillingDurationListener durationListener) {
		// The manager keeps the application context, so the binding is not tied to the caller's
		// activity.
		this.context = context.getApplicationContext();
		this.credentials = credentials;
		this.durationListener = durationListener;
	}

	public void startSetup(final IInAppBillingSetupFinishedListener listener) {
		if (disposed || connection != null) {
			throw new IllegalStateException("Billing manager is disposed or already set up.");
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The callback can arrive after dispose, in which case it is ignored.
				if (disposed) {
					return;
				}
				int result;
				try {
					// A null binder is reported as store code 3, billing not available.
					result = binder == null ? 3 : call(binder, IS_BILLING_SUPPORTED, null, ITEM_TYPE_INAPP, null).getInt("RESPONSE_CODE");
				} catch (RemoteException ex) {
					result = REMOTE_EXCEPTION;
				}
				// The binder is kept only on success, so after a failed check every later call
				// throws in checkSetup.
				if (result == 0) {
					service = binder;
				}
				listener.onSetupFinished(result, result == 0 ? "Setup successful." : message(result, "In-app billing is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Until onServiceConnected runs again and repeats the check, checkSetup throws.
				service = null;
			}
		};
		Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Reset so that dispose does not unbind a connection that was never bound; the
			// listener is then called before startSetup returns.
			connection = null;
			listener.onSetupFinished(3, "In-app billing is not available on this device.");
		}
	}

	public void dispose() {
		// Unbinds at most once, since disposed is set right after.
		if (connection != null && !disposed) {
			context.unbindService(connection);
		}
		disposed = true;
		service = null;
		purchaseListener = null;
	}

	public String getNewPurchasePayload() {
		payload = UUID.randomUUID().toString();
		return payload;
	}

	public boolean verifyPurchasePayload(InAppBillingPurchaseInfo info) {
		// Gives false before any payload has been made and for a null purchase.
		return info != null && payload != null && payload.equals(info.developerPayload);
	}

	public void startPurchase(Activity activity, String productId, String type, int requestCode,
			IInAppBillingPurchaseFinishedListener listener, String developerPayload) {
		// Throws IllegalStateException if setup has not succeeded.
		IBinder binder = checkSetup();
		try {
			Bundle buyBundle = call(binder, GET_BUY_INTENT, productId, type, developerPayload);
			int result = buyBundle.getInt("RESPONSE_CODE");
			if (result != 0) {
				listener.onPurchaseFinished(result, message(result, "Unable to buy item."), null);
				return;
			}
			PendingIntent buyIntent = buyBundle.getParcelable("BUY_INTENT");
			// The pending state is stored only after a buy intent exists, so a failed request
			// leaves no purchase pending.
			purchaseRequestCode = requestCode;
			purchaseType = type;
			purchaseListener = listener;
			// The activity's onActivityResult must pass this request code on to
			// handleActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException ex) {
			listener.onPurchaseFinished(REMOTE_EXCEPTION, "The store could not be reached.", null);
		} catch (IntentSender.SendIntentException ex) {
			// Cleared so that a later result with the same request code is not taken for this
			// failed purchase.
			purchaseListener = null;
			listener.onPurchaseFinished(SEND_INTENT_FAILED, "The purchase could not be started.", null);
		}
	}

	/** Takes the result of the purchase started by startPurchase; false for any other request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		final IInAppBillingPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so each result is delivered once.
		purchaseListener = null;
		// A missing RESPONSE_CODE extra reads as 0; missing data counts as BAD_RESPONSE.
		int result = data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		// A cancel is checked first and reported as USER_CANCELLED, whatever the code says.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(USER_CANCELLED, "The purchase was cancelled.", null);
		} else if (resultCode != Activity.RESULT_OK || result != 0) {
			// For example, RESULT_OK with code 7 gives 7 and "The purchase failed. (the item is
			// already owned)". A non-OK result with code 0 gives UNKNOWN_PURCHASE_RESPONSE.
			listener.onPurchaseFinished(result != 0 ? result : UNKNOWN_PURCHASE_RESPONSE, message(result, "The purchase failed."), null);
		} else {
			final InAppBillingPurchaseInfo info;
			try {
				info = new InAppBillingPurchaseInfo(purchaseType,
						data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException | NullPointerException ex) {
				LOG.error("Unable to read purchase data.", ex);
				listener.onPurchaseFinished(BAD_RESPONSE, "The store sent no readable purchase.", null);
				return true;
			}
			// Verification talks to the server, so it runs on a new thread; the listener is posted
			// back to the main thread and gets info even when verification fails.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean verified = ServerCommunication.verifyPurchase(MMMApplication.getConfiguration(),
							credentials.first, credentials.second, info.originalJson, info.signature,
							durationListener.getPaymentDurationForProduct(info.productId));
					post(new Runnable() {
						@Override
						public void run() {
							// The listener gets 0 only when the server confirmed the purchase.
							listener.onPurchaseFinished(verified ? 0 : VERIFICATION_FAILED,
									verified ? "Purchase verified." : "The server could not verify the purchase.", info);
						}
					});
				}
			}).start();
		}
		// True tells the caller this request code belonged to the pending purchase.
		return true;
	}

	/** Synchronous; owned items get their details even when querySkuDetails is false. */
	public InAppBillingInventory getInventory(boolean querySkuDetails, List<String> skus) throws InAppBillingException {
		// Each binder call blocks until the store replies; getInventoryAsync runs this on a worker
		// thread.
		IBinder binder = checkSetup();
		InAppBillingInventory inventory = new InAppBillingInventory();
		// Starts with the requested ids; an owned id is added only if it is not already present.
		ArrayList<String> detailSkus = new ArrayList<String>();
		if (querySkuDetails) {
			detailSkus.addAll(skus);
		}
		try {
			String continuationToken = null;
			// Each page may carry a continuation token, which is passed back until a reply has
			// none.
			do {
				Bundle owned = call(binder, GET_PURCHASES, null, ITEM_TYPE_INAPP, continuationToken);
				checkResponse(owned, "Unable to get the owned items.");
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are read as parallel; a missing list raises NullPointerException,
				// which becomes BAD_RESPONSE.
				for (int i = 0; i < purchases.size(); i++) {
					InAppBillingPurchaseInfo info = new InAppBillingPurchaseInfo(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i));
					inventory.addPurchaseInfo(info);
					if (!detailSkus.contains(info.productId)) {
						detailSkus.add(info.productId);
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
			if (!detailSkus.isEmpty()) {
				// All ids go to the store in one details query under ITEM_ID_LIST.
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", detailSkus);
				Bundle details = call(binder, GET_SKU_DETAILS, null, ITEM_TYPE_INAPP, query);
				checkResponse(details, "Unable to get the item details.");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addProductDetails(new InAppBillingProductDetails(ITEM_TYPE_INAPP, json));
				}
			}
		} catch (RemoteException ex) {
			throw new InAppBillingException(REMOTE_EXCEPTION, "The store could not be reached.", ex);
		} catch (JSONException | NullPointerException ex) {
			throw new InAppBillingException(BAD_RESPONSE, "The store sent an unreadable answer.", ex);
		}
		return inventory;
	}

	public void getInventoryAsync(final boolean querySkuDetails, final IInAppBillingQueryFinishedListener listener, final List<String> skus) {
		// Checked here so that a missing setup throws on the caller's thread instead of inside the
		// worker.
		checkSetup();
		new Thread(new Runnable() {
			@Override
			public void run() {
				InAppBillingInventory inventory = null;
				int result = 0;
				String message = "Inventory refreshed.";
				try {
					inventory = getInventory(querySkuDetails, skus);
				} catch (InAppBillingException ex) {
					result = ex.result;
					message = ex.getMessage();
				} catch (IllegalStateException ex) {
					// getInventory's own checkSetup throws if the manager was disposed or
					// disconnected meanwhile; this is reported as store code 6.
					result = 6;
					message = "In-app billing was closed.";
				}
				final InAppBillingInventory inventory_f = inventory;
				final int result_f = result;
				final String message_f = message;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryFinished(result_f, message_f, inventory_f);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final InAppBillingPurchaseInfo purchase, final IInAppBillingOnConsumeFinishedListener listener) {
		// The binder is captured now, so consumption still uses it even if service is cleared
		// later.
		final IBinder binder = checkSetup();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = consume(binder, purchase);
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result, message(result, "Consumption failed."));
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final List<InAppBillingPurchaseInfo> purchases, final IInAppBillingOnConsumeMultiFinishedListener listener) {
		final IBinder binder = checkSetup();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Integer> results = new ArrayList<Integer>();
				final List<String> messages = new ArrayList<String>();
				// Purchases are consumed in list order, so results and messages line up index by
				// index with purchases.
				for (InAppBillingPurchaseInfo purchase : purchases) {
					int result = consume(binder, purchase);
					results.add(result);
					messages.add(message(result, "Consumption failed."));
				}
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results, messages);
					}
				});
			}
		}).start();
	}

	private int consume(IBinder binder, InAppBillingPurchaseInfo purchase) {
		// Only inapp purchases with a token are sent; others get BAD_RESPONSE without a call.
		if (!ITEM_TYPE_INAPP.equals(purchase.type) || purchase.token.length() == 0) {
			return BAD_RESPONSE;
		}
		try {
			// Consume passes no product id or type, only the purchase token.
			return call(binder, CONSUME_PURCHASE, null, null, purchase.token).getInt("RESPONSE_CODE");
		} catch (RemoteException ex) {
			return REMOTE_EXCEPTION;
		}
	}

	private IBinder checkSetup() {
		// Read once into a local, because the volatile field can change between the check and the
		// use.
		IBinder binder = service;
		if (disposed || binder == null) {
			throw new IllegalStateException("In-app billing is not set up.");
		}
		return binder;
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	private static void checkResponse(Bundle bundle, String message) throws InAppBillingException {
		// A reply without RESPONSE_CODE reads as 0 and passes.
		int result = bundle.getInt("RESPONSE_CODE");
		if (result != 0) {
			throw new InAppBillingException(result, message(result, message));
		}
	}

	private static String message(int result, String failure) {
		// For example, message(4, "x") gives "x (the item is not available)", message(-1003, "x")
		// gives "x (error -1003)", and 0 gives "OK".
		return result == 0 ? "OK" : failure + " (" + (result > 0 && result < STORE_RESULTS.length ? STORE_RESULTS[result] : "error " + result) + ")";
	}

	/**
	 * One call of the billing service: the interface token, the API version, this package, then
	 * the product id (where given), the item type (where given) and the call's own argument, a
	 * String (maybe null) or a Bundle. The reply is a Bundle holding RESPONSE_CODE and the call's results.
	 */
	private Bundle call(IBinder binder, int code, String productId, String type, Object argument) throws RemoteException {
		// Both parcels are recycled in finally, even when transact throws.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			data.writeInt(API_VERSION);
			data.writeString(context.getPackageName());
			// A null product id or type is left out entirely, so the written order matches each
			// remote method's parameters.
			if (productId != null) {
				data.writeString(productId);
			}
			if (type != null) {
				data.writeString(type);
			}
			if (argument instanceof Bundle) {
				data.writeBundle((Bundle) argument);
			} else {
				// A null String argument is written as a null string.
				data.writeString((String) argument);
			}
			// Flag 0 makes the call synchronous: it blocks until the reply is filled.
			binder.transact(code, data, reply, 0);
			// This class loader lets the Bundle hold parcelables such as the PendingIntent of a
			// buy intent.
			return reply.readBundle(getClass().getClassLoader());
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
