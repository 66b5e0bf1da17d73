/*
 * An Android page that sets up in-app billing, loads the configured products and lets the user buy
 * one from either of two matching sets of four package buttons, one at the top and one at the
 * bottom. loadViews builds the views, shows spinners and starts the manager's setup. The setup
 * listener requests the inventory, and the query listener consumes pending "inapp" purchases and
 * fills prices and click handlers through updateProductList. A click calls buyProduct, whose
 * purchase listener verifies the payload, records the purchase and, for "inapp" items, consumes
 * it. The manager, currentInventory and operationInProgress are shared by these callbacks, and
 * onDestroy nulls the manager so late callbacks only log.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.SystemRoles;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.InAppBillingInventory;
import com.elrora.mmm.business.InAppBillingManager;
import com.elrora.mmm.business.InAppBillingPurchaseInfo;
import com.elrora.mmm.listener.IInAppBillingDurationListener;
import com.elrora.mmm.listener.IInAppBillingOnConsumeFinishedListener;
import com.elrora.mmm.listener.IInAppBillingOnConsumeMultiFinishedListener;
import com.elrora.mmm.listener.IInAppBillingPurchaseFinishedListener;
import com.elrora.mmm.listener.IInAppBillingQueryFinishedListener;
import com.elrora.mmm.listener.IInAppBillingSetupFinishedListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradePage extends SubLevelPage implements IInAppBillingDurationListener {

	private final static Logger LOG = LoggerFactory.getLogger(UpgradePage.class);

    /**
     * Product ids from the configuration. A product's position in this list is its index into
     * every view list below, so id i drives the i-th package's price, save text, spinner and
     * buttons. loadViews adds four entries to each view list, and the loops bounded by this list's
     * size read those lists, so the list must not hold more than four ids.
     */
    private static final List<String> PRODUCT_LIST = MMMApplication.getConfiguration().getProductsList();

	/**
	 * Created in loadViews and disposed and set to null in onDestroy; each callback checks it for
	 * null before use.
	 */
	private InAppBillingManager manager;
	/**
	 * Assigned only by the inventory query listener; updateProductList reads it, and a finished
	 * purchase is written into its matching item.
	 */
	private InAppBillingInventory currentInventory;
	/**
	 * Read by onPrepareOptionsMenu to show or hide the progress menu item, so every change is
	 * followed by invalidateOptionsMenu to re-prepare the menu.
	 */
	private boolean operationInProgress = false;
	private TextView currentVersionTopText;
	private TextView currentVersionTopTimeText;
	private List<ProgressBar> topButtonProgressBar = new ArrayList<ProgressBar>(PRODUCT_LIST.size());
	private TextView currentVersionBottomText;
	private TextView currentVersionBottomTimeText;
	private List<ProgressBar> bottomButtonProgressBar = new ArrayList<ProgressBar>(PRODUCT_LIST.size());
	private List<TextView> priceTextsTop = new ArrayList<TextView>(PRODUCT_LIST.size());
	private List<TextView> priceTextsBottom = new ArrayList<TextView>(PRODUCT_LIST.size());
	/**
	 * Index 0 holds null because the first package has no save text; loadViews and
	 * updateProductList both skip index 0 for these lists.
	 */
	private List<TextView> saveTextsTop = new ArrayList<TextView>(PRODUCT_LIST.size());
	private List<TextView> saveTextsBottom = new ArrayList<TextView>(PRODUCT_LIST.size());
	private List<View> buttonsTop = new ArrayList<View>(PRODUCT_LIST.size());
	private List<View> buttonsBottom = new ArrayList<View>(PRODUCT_LIST.size());

	/** {@inheritDoc} */
    @Override
    protected void loadViews(Bundle icicle) {
        super.loadViews(icicle);

        // The layout must be set before any findViewById call below can return its views.
        setContentView(R.layout.upgrade_page);

        // Both tables use the same child ids, so each lookup goes through its own table view to
        // get that table's instance rather than the first match in the page.
        View topButtons = findViewById(R.id.topButtonsTableLayout);
        priceTextsTop.add((TextView) topButtons.findViewById(R.id.packageOnePriceTextView));
        priceTextsTop.add((TextView) topButtons.findViewById(R.id.packageTwoPriceTextView));
        priceTextsTop.add((TextView) topButtons.findViewById(R.id.packageThreePriceTextView));
        priceTextsTop.add((TextView) topButtons.findViewById(R.id.packageFourPriceTextView));
        buttonsTop.add(topButtons.findViewById(R.id.packageOneRelativeLayout));
        buttonsTop.add(topButtons.findViewById(R.id.packageTwoRelativeLayout));
        buttonsTop.add(topButtons.findViewById(R.id.packageThreeRelativeLayout));
        buttonsTop.add(topButtons.findViewById(R.id.packageFourRelativeLayout));
        // Null placeholder that keeps the save-text indices aligned with the product indices.
        saveTextsTop.add(null);
        saveTextsTop.add((TextView) topButtons.findViewById(R.id.packageTwoSaveButton));
        saveTextsTop.add((TextView) topButtons.findViewById(R.id.packageThreeSaveButton));
        saveTextsTop.add((TextView) topButtons.findViewById(R.id.packageFourSaveButton));
        currentVersionTopText = (TextView) findViewById(R.id.versionTopTextView);
        currentVersionTopTimeText = (TextView) findViewById(R.id.versionTopTimeTextView);
        topButtonProgressBar.add((ProgressBar) topButtons.findViewById(R.id.packageOneProgressBar));
        topButtonProgressBar.add((ProgressBar) topButtons.findViewById(R.id.packageTwoProgressBar));
        topButtonProgressBar.add((ProgressBar) topButtons.findViewById(R.id.packageThreeProgressBar));
        topButtonProgressBar.add((ProgressBar) topButtons.findViewById(R.id.packageFourProgressBar));

        View bottomButtons = findViewById(R.id.bottomButtonsTableLayout);
        priceTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageOnePriceTextView));
        priceTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageTwoPriceTextView));
        priceTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageThreePriceTextView));
        priceTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageFourPriceTextView));
        buttonsBottom.add(bottomButtons.findViewById(R.id.packageOneRelativeLayout));
        buttonsBottom.add(bottomButtons.findViewById(R.id.packageTwoRelativeLayout));
        buttonsBottom.add(bottomButtons.findViewById(R.id.packageThreeRelativeLayout));
        buttonsBottom.add(bottomButtons.findViewById(R.id.packageFourRelativeLayout));
        saveTextsBottom.add(null);
        saveTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageTwoSaveButton));
        saveTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageThreeSaveButton));
        saveTextsBottom.add((TextView) bottomButtons.findViewById(R.id.packageFourSaveButton));
        currentVersionBottomText = (TextView) findViewById(R.id.versionBottomTextView);
        currentVersionBottomTimeText = (TextView) findViewById(R.id.versionBottomTimeTextView);
        bottomButtonProgressBar.add((ProgressBar) bottomButtons.findViewById(R.id.packageOneProgressBar));
        bottomButtonProgressBar.add((ProgressBar) bottomButtons.findViewById(R.id.packageTwoProgressBar));
        bottomButtonProgressBar.add((ProgressBar) bottomButtons.findViewById(R.id.packageThreeProgressBar));
        bottomButtonProgressBar.add((ProgressBar) bottomButtons.findViewById(R.id.packageFourProgressBar));

        // Needs only the configured role, so the version texts are shown before billing setup has
        // run.
        setCurrentVersion();

        // Spinners stay visible until updateProductList or setError hides them; save texts stay
        // hidden until a product description is known.
        topButtonProgressBar.get(0).setVisibility(View.VISIBLE);
        bottomButtonProgressBar.get(0).setVisibility(View.VISIBLE);
        for (int i = 1; i < PRODUCT_LIST.size(); i++) {
            topButtonProgressBar.get(i).setVisibility(View.VISIBLE);
            bottomButtonProgressBar.get(i).setVisibility(View.VISIBLE);
            saveTextsTop.get(i).setVisibility(View.GONE);
            saveTextsBottom.get(i).setVisibility(View.GONE);
        }

        // The page passes itself as the duration listener, so the manager can ask
        // getPaymentDurationForProduct for a product's payment duration.
        manager = new InAppBillingManager(this, MMMApplication.getConfiguration().readCredentials(getApplicationContext()), this);

        try {
            // Setup runs asynchronously; on success its listener starts the inventory query. If
            // the manager refuses to start, the user is told and the page closes.
            manager.startSetup(inAppBillingSetupFinishedListener);
        }
        catch(IllegalStateException ex) {
            LOG.error("Unable to initiate IAB manager.", ex);
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.upgrade_page_setup_failed_error_msg_prefix)
                        + " "
                        + getString(R.string.upgrade_page_setup_failed_iab_unavailable_error_msg),
                Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs after the catch as well, so the title is set even when finish was just requested.
        getActionBar().setTitle(R.string.upgrade_page_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.trace("Creating options menu.");
        getMenuInflater().inflate(R.menu.progress_indicator_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown; only the progress item's visibility changes with
        // operationInProgress.
        menu.findItem(R.id.progress_indicator_menu_indicator).setVisible(operationInProgress);
        return true;
    }

	/** @see IInAppBillingDurationListener#getPaymentDurationForProduct(java.lang.String) */
    @Override
    public int getPaymentDurationForProduct(String productId) {
        // Delegates to the configuration.
        return MMMApplication.getConfiguration().getPaymentDurationForProduct(productId);
    }

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The null check makes a second call harmless, and the null value tells callbacks that
		// arrive after destruction to do nothing but log.
		if (manager != null) {
			manager.dispose();
			manager = null;
		}
	}

	
	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (manager == null) {
			LOG.error("Manager is null.");
		}
		else {
			// Results of the purchase flow started by buyProduct, with request code 1234321, are
			// handed to the manager.
			manager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/** Called by the manager when an in-app purchase is finished. */
	private IInAppBillingPurchaseFinishedListener inAppBillingPurchaseFinishedListener = new IInAppBillingPurchaseFinishedListener() {
		/** {@inheritDoc} */
		@Override
		public void onPurchaseFinished(final int result, final String message, final InAppBillingPurchaseInfo purchaseInfo) {

			// Every failure branch re-enables the buttons and clears the progress indicator so the
			// user can try again.
			LOG.debug("Purchase finished with result '{}'.", Integer.valueOf(result));

			if (manager == null) {
				LOG.error("Manager is null.");
			}
			else if (result != 0) {
				// handle error
				LOG.warn("Purchase failed. Result was '{}'.", Integer.valueOf(result));
				setButtonsEnabledState(true);
				operationInProgress = false;
				invalidateOptionsMenu();
				// no message for result code -1008
				if (result != -1008) {
					// Result -1008 shows no toast; any other non-zero result shows the manager's
					// message.
					Toast.makeText(UpgradePage.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (!manager.verifyPurchasePayload(purchaseInfo)) {
				// Failed payload verification
				LOG.warn("Purchase failed. Verification of purchase payload failed.");
				setButtonsEnabledState(true);
				operationInProgress = false;
				invalidateOptionsMenu();
				Toast.makeText(
					UpgradePage.this, 
					getResources().getString(R.string.upgrade_page_purchase_failed_iab_error_msg_prefix) + " " + getResources().getString(R.string.upgrade_page_purchase_failed_verification_error_msg),
					Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(UpgradePage.this, getResources().getString(R.string.upgrade_page_product_purchased_text), Toast.LENGTH_LONG).show();
				// The item is updated before consuming, so buyProduct sees it as purchased (state
				// 0) right away.
				updateProductList(purchaseInfo);

				// Only "inapp" items are consumed; in that case the buttons stay disabled until
				// the consume listener re-enables them, while other types re-enable here.
				if (purchaseInfo.type.equals("inapp")) {
					try {
						manager.consumeAsync(purchaseInfo, inAppBillingOnConsumeFinishedListener);
					}
					catch(IllegalStateException ex) {
						// Got exception while consuming.
						LOG.error("Unable to consume products.", ex);
						setButtonsEnabledState(true);
						operationInProgress = false;
						invalidateOptionsMenu();
					}
				}
				else {
					setButtonsEnabledState(true);
					operationInProgress = false;
					invalidateOptionsMenu();
				}
			}
		}
	};
	
	/** Called by the manager when consumption of a single purchase is finished. */
	IInAppBillingOnConsumeFinishedListener inAppBillingOnConsumeFinishedListener = new IInAppBillingOnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(final InAppBillingPurchaseInfo purchase, final int result, final String message) {

			LOG.debug("Consumption finished.");

			if (manager == null) {
				LOG.error("Manager is null.");
			}
			else {
				// Runs whatever the result: the version texts are reread from the configuration
				// and the buttons come back; the result is only logged.
				setCurrentVersion();
				setButtonsEnabledState(true);
				operationInProgress = false;
				invalidateOptionsMenu();
				if (result != 0) {
					LOG.warn("Consumption failed. Result was '{}'.", Integer.valueOf(result));
				}
				else {
					LOG.info("Consumption succeeded for product with id '{}',", purchase.productId);
				}
			}
		}
	};	

	/** Called by the manager when consumption of several purchases is finished. */
	IInAppBillingOnConsumeMultiFinishedListener inAppBillingOnConsumeMultiFinishedListener = new IInAppBillingOnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<InAppBillingPurchaseInfo> purchases, List<Integer> results, List<String> messages) {

			LOG.debug("Consumption finished for {} products.", Integer.valueOf(purchases.size()));

			if (manager == null) {
				LOG.error("Manager is null.");
			}
			else {
				setCurrentVersion();
				setButtonsEnabledState(true);
				operationInProgress = false;
				invalidateOptionsMenu();
				// Purchases and results are read with the same index, so the manager must return
				// them as lists in the same order.
				for (int i = 0; i < results.size(); i++) {
					if (results.get(i).intValue() != 0) {
						LOG.warn("Consumption failed. Result was '{}'.", results.get(i));
					}
					else {
						LOG.info("Consumption succeeded for product with id '{}',", purchases.get(i).productId);
					}
				}
			}
		}
	};

	/** Called by the manager when the inventory query is finished. */
	private IInAppBillingQueryFinishedListener inAppBillingQueryFinishedListener = new IInAppBillingQueryFinishedListener() {
		@Override
		public void onQueryFinished(int result, String message, InAppBillingInventory inventory) {

			LOG.debug("Inventory query finished with result '{}'.", Integer.valueOf(result));

			if (manager == null) {
				LOG.error("Manager is null.");
			}
			else if (result != 0) {
				// error code
				LOG.warn("Inventory query failed. Result was '{}'.", Integer.valueOf(result));
				setError(message);
			}
			else {
				// find purchased in-app items to consume
				List<InAppBillingPurchaseInfo> purchasedProducts = new ArrayList<InAppBillingPurchaseInfo>();
				// An item is collected only when it has purchase info, its type is "inapp" and its
				// state is 0, the value getPurchaseStateString calls purchased.
				for (InAppBillingInventory.InAppBillingInventoryItem product : inventory) {
					if (product.purchaseInfo != null && 
							product.productDetails.type.equals("inapp") &&
							product.purchaseInfo.purchaseState == 0) {
						
						purchasedProducts.add(product.purchaseInfo);
					}
				}

				// With pending items, the buttons are re-enabled by the multi-consume listener.
				// With none, or if consuming cannot start, they are re-enabled here.
				if (purchasedProducts.size() > 0) {
					try {
						// consume purchases
						manager.consumeAsync(purchasedProducts, inAppBillingOnConsumeMultiFinishedListener);
					}
					catch(IllegalStateException ex) {
						// Got exception while consuming.
						LOG.error("Unable to consume products.", ex);
						setButtonsEnabledState(true);
						operationInProgress = false;
						invalidateOptionsMenu();
					}
				}
				else {
					setButtonsEnabledState(true);
					operationInProgress = false;
					invalidateOptionsMenu();
				}
				
				// Stored and shown whatever the consume outcome, so prices and click handlers
				// appear while consumption is still running.
				currentInventory = inventory;
				updateProductList();
			}
		}
	};
	
	/** Called by the manager when setup is finished; starts the inventory query. */
	private IInAppBillingSetupFinishedListener inAppBillingSetupFinishedListener = new IInAppBillingSetupFinishedListener() {
		/** {@inheritDoc} */
		@Override
		public void onSetupFinished(int responseCode, String responseMessage) {
			LOG.debug("Setup finished with result '{}'.", Integer.valueOf(responseCode));
			
			// A failed setup goes to setError, which leaves the buttons disabled for the rest of
			// this page's life.
			if (responseCode != 0) {
				LOG.warn("Setup failed. Result was '{}'.", Integer.valueOf(responseCode));
				setError(responseMessage);
			}
			else {
				if (manager == null) {
					LOG.error("Manager is null.");
				}
				else {		
					LOG.debug("Getting inventory.");

					try {
						// PRODUCT_LIST limits the query to the configured ids; the result arrives
						// in inAppBillingQueryFinishedListener.
						manager.getInventoryAsync(true, inAppBillingQueryFinishedListener, PRODUCT_LIST);
					}
					catch(IllegalStateException ex) {
						LOG.error("Unable to get inventory.", ex);
						setError(getString(R.string.upgrade_page_query_failed_iab_details_error_msg));
					}
					catch(NullPointerException npex) {
						LOG.error("Unable to get inventory.", npex);
					}
				}
			}
		}
	};
	
	/** Updates packages with purchase info */
	private void updateProductList(InAppBillingPurchaseInfo purchaseInfo) {
		
		// Only the first inventory item whose id matches gets the new purchase info; if no id
		// matches, the inventory is left as it was and only the version texts are refreshed.
		if (purchaseInfo != null) {
			// update list
			for (InAppBillingInventory.InAppBillingInventoryItem item : currentInventory) {
				if (item.productId.equals(purchaseInfo.productId)) {
					item.purchaseInfo = purchaseInfo;
					break;
				}
			}
			setCurrentVersion();
		}
		else {
			LOG.error("Unable to update product list. Purchase info is null.");
		}
	}
	
    /** Updates packages with product info */
	private void updateProductList() {
		// Update textviews and buttons with product details
		
		for (int i = 0; i < PRODUCT_LIST.size(); i++) {
			// Inventory has arrived, so every spinner is hidden even for products absent from the
			// inventory.
			topButtonProgressBar.get(i).setVisibility(View.GONE);
			bottomButtonProgressBar.get(i).setVisibility(View.GONE);
		}
		
		for (final InAppBillingInventory.InAppBillingInventoryItem item : currentInventory) {
			// Maps an inventory item to its package slot. For a product list [a, b, c, d], item c
			// gives index 2 and fills the third package in both tables. An id not in the list
			// gives -1 and is logged.
			int index = PRODUCT_LIST.indexOf(item.productId);
			
			if (index > -1 && index < PRODUCT_LIST.size()) {
				// set price text
				priceTextsTop.get(index).setText(item.productDetails.price);
				priceTextsBottom.get(index).setText(item.productDetails.price);
				// The product description is shown as the save text, only for packages after the
				// first.
				if (index > 0) {
					// set discount text
					saveTextsTop.get(index).setText(item.productDetails.description);
					saveTextsBottom.get(index).setText(item.productDetails.description);
					saveTextsTop.get(index).setVisibility(View.VISIBLE);
					saveTextsBottom.get(index).setVisibility(View.VISIBLE);
				}
				// Each listener holds its own item, so a click buys the product shown on that
				// package. The isEnabled check makes clicks do nothing while
				// setButtonsEnabledState(false) is in force.
				buttonsBottom.get(index).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							buyProduct(item);
						}
					}
				});
				buttonsTop.get(index).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isEnabled()) {
							buyProduct(item);
						}
					}
				});
			}
			else {
				LOG.error("Unknown product in inventory. Id is '{}'.", item.productId);
			}
		}
	}
	
	/** Buys specified product item. */
	private void buyProduct(InAppBillingInventory.InAppBillingInventoryItem product) {
		
		if (product != null) {
			// State 0 means already purchased; any other state, or no purchase info, lets the
			// purchase start.
			if (product.purchaseInfo != null && product.purchaseInfo.purchaseState == 0) {
				// Product already purchased
				LOG.warn("Can not start purchase. Product is already purchased.");
				Toast.makeText(UpgradePage.this, R.string.upgrade_page_already_purchased_text, Toast.LENGTH_SHORT).show();
			}
			else {
				// Buy
				LOG.info("Starting purchase. Purchase state is {}.", product.purchaseInfo == null ? "null" : getPurchaseStateString(product.purchaseInfo.purchaseState));
				// The buttons are disabled before the flow starts, so a second click cannot start
				// a parallel purchase.
				setButtonsEnabledState(false);
				operationInProgress = true;
				invalidateOptionsMenu();

				try {
					// A fresh payload is made for this purchase, and verifyPurchasePayload checks
					// it when the purchase listener runs.
					manager.startPurchase(
						UpgradePage.this, 
						product.productDetails.productId, 
						product.productDetails.type, 
						1234321, 
						inAppBillingPurchaseFinishedListener, 
						manager.getNewPurchasePayload()
					);
				}
				catch(IllegalStateException ex) {
					// Got exception while trying to start purchase flow.
					LOG.error("Unable to start purchase flow.", ex);
					// When the flow cannot start, the page goes back to its idle state so the user
					// can try again.
					setButtonsEnabledState(true);
					operationInProgress = false;
					invalidateOptionsMenu();
					Toast.makeText(UpgradePage.this, R.string.upgrade_page_purchase_failed_iab_error_msg_prefix, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			LOG.error("Unable to start purchase. Product is null.");
		}
	}
	
	/** Returns purchase state in human readable form. */
	private static String getPurchaseStateString(int state) {
		String s;
		// States 0, 1 and 2 map to purchased, cancelled and refunded; any other value gives
		// unknown. Each text starts with a space.
		switch(state) {
			case 0:
			{
				s = " (purchased)";
				break;
			}
			case 1:
			{
				s = " (cancelled)";
				break;
			}
			case 2:
			{
				s = " (refunded)";
				break;
			}
			default: {
				s = " (unknown)";
				break;
			}
		}
		
		return s;
	}
	
	/**
	 * Called to set the "current version" texts based on the current role and its expiration date.
	 */
	private void setCurrentVersion() {
		SystemRoles currentRole = MMMApplication.getConfiguration().getCurrentRole(getApplicationContext());
		
		// Only the Patient role counts as the paid version; every other role shows the free texts
		// with empty time texts.
		if (currentRole.equals(SystemRoles.Patient)) {
			// Patient
			Calendar expirationDate = null;
			String currentVersionText = getString(R.string.upgrade_page_tiabetes_plus);
			String currentVersionTimeText = "";
			
			// Get role expiration date.
			try {
				// A parse failure is only logged, so the paid text is shown with an empty time
				// text.
				expirationDate = MMMApplication.getConfiguration().getCurrentRoleExpirationDate(getApplicationContext());
			} catch (ParseException ex) {
				LOG.error("Unable to get role expiration date.", ex);
			}
			if (expirationDate != null) {
				String date = Utils.formatShortDate(expirationDate.getTime(), getApplicationContext());
				currentVersionTopTimeText.setText(date);
				currentVersionBottomTimeText.setText(date);
				// The expiration template is filled with the short formatted date; this text then
				// replaces the plain date set just above in both time views.
				currentVersionTimeText = currentVersionTimeText + TextUtils.expandTemplate(getString(R.string.upgrade_page_current_version_expiration_date), Utils.formatShortDate(expirationDate.getTime(), getApplicationContext()));
			}
			
			// Set texts in UI.
			currentVersionTopText.setText(currentVersionText);
			currentVersionBottomText.setText(currentVersionText);
			currentVersionTopTimeText.setText(currentVersionTimeText);
			currentVersionBottomTimeText.setText(currentVersionTimeText);
		}
		else {
			// Free
			currentVersionTopText.setText(R.string.upgrade_page_tiabetes_free);
			currentVersionBottomText.setText(R.string.upgrade_page_tiabetes_free);
			currentVersionTopTimeText.setText("");
			currentVersionBottomTimeText.setText("");
		}
	}
	
	/** Hides the progress bars, disables the buttons and alerts the user about a problem. */
	private void setError(String message) {
		// Hides the spinners, because after an error no inventory will arrive to hide them.
		for (int i = 0; i < PRODUCT_LIST.size(); i++) {
			topButtonProgressBar.get(i).setVisibility(View.GONE);
			bottomButtonProgressBar.get(i).setVisibility(View.GONE);
		}
		Toast.makeText(UpgradePage.this, message, Toast.LENGTH_LONG).show();
		operationInProgress = false;
		// Unlike the purchase failure paths, the buttons stay disabled here, since setup or the
		// inventory failed and nothing can be bought.
		setButtonsEnabledState(false);
		invalidateOptionsMenu();
	}
	
	/** Called to enable/disable all IAB buttons. */
	private void setButtonsEnabledState(boolean enabled) {
		// Both tables are switched together so the top and bottom copies of each package always
		// share one state.
		for (View button : buttonsBottom) {
			button.setEnabled(enabled);
		}
		for (View button : buttonsTop) {
			button.setEnabled(enabled);
		}
	}
	
}
