/*
 * Drives the login screen: it builds the form, starts an automatic or manual login, and hands the
 * outcome to the attached activity through LoginThread.LoginResultListener. Outside the
 * ClinicalStudy configuration, each login first creates an InAppBillingManager and waits for its
 * setup callback before starting the login task. After a successful login, that task consumes any
 * purchased one-time products. The loginThread and manager fields are shared between the lifecycle
 * callbacks, the button handlers and the asynchronous callbacks. onStop and onDestroy cancel or
 * dispose them so that late callbacks do nothing.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.ProgressUpdater;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.business.InAppBillingException;
import com.elrora.mmm.business.InAppBillingInventory;
import com.elrora.mmm.business.InAppBillingManager;
import com.elrora.mmm.business.InAppBillingPurchaseInfo;
import com.elrora.mmm.listener.IInAppBillingDurationListener;
import com.elrora.mmm.listener.IInAppBillingOnConsumeMultiFinishedListener;
import com.elrora.mmm.listener.IInAppBillingSetupFinishedListener;
import com.elrora.mmm.util.LoginThread;
import com.elrora.mmm.util.RichTextUtils;
import com.elrora.mmm.util.URLSpanConverter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IInAppBillingDurationListener because startLogin passes this fragment to the
 * InAppBillingManager constructor.
 */
public class LoginPageLoginFragment extends Fragment implements IInAppBillingDurationListener {
	
	////////// Logging ////////
	private static final Logger LOG = LoggerFactory.getLogger(LoginPageLoginFragment.class);
	
	//////////////////////////////
	//// Private inner classes ///
	//////////////////////////////
	private class ForgotPasswordClickListener implements OnClickListener {
		public void onClick(View widget) {
			// loginResultListener is set in onAttach, so this click assumes the fragment is
			// attached.
			loginResultListener.onForgotPasswordClick();
		}
	}
	
	/**
	 * Login task that also owns the form widgets. It locks them while a login runs and unlocks
	 * them when the login is reset.
	 */
	private class LoginPageLoginThread extends LoginThread implements ProgressUpdater {
		private final TextView loginField;
		private final TextView passwordField;
		private final Button loginButton;
		private final Button cancelButton;
		private final InAppBillingManager iabManager;
		private final TextView forgotPasswordText;
		/**
		 * This is false under ClinicalStudy. It is stored here, but the methods shown only ever
		 * hide the forgot-password text.
		 */
		private final boolean showForgotPasswordText;

		public LoginPageLoginThread(Context context, InAppBillingManager iabManager, LoginThread.LoginResultListener loginResultListener,
				Configuration configuration, Pair<String, String> credentials, TextView loginField, TextView passwordField,
				Button loginButton, Button cancelButton, TextView progressText, ProgressBar progressBar, boolean isLoggedOut,
				boolean isFirstLogin, TextView forgotPasswordText) {
			// The last two flags passed to the parent are always opposites: the first is true
			// outside ClinicalStudy, the second only inside it.
			super(context, loginResultListener, configuration, credentials, progressText, progressBar, isLoggedOut, isFirstLogin, true,
					!SystemConfigurations.ClinicalStudy.equals(configuration.getSystemConfiguration()),
					SystemConfigurations.ClinicalStudy.equals(configuration.getSystemConfiguration()));
			this.loginField = loginField;
			this.passwordField = passwordField;
			this.loginButton = loginButton;
			this.cancelButton = cancelButton;
			this.iabManager = iabManager;
			this.forgotPasswordText = forgotPasswordText;
			this.showForgotPasswordText = !SystemConfigurations.ClinicalStudy.equals(configuration.getSystemConfiguration());
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Both fields are disabled before the task runs so the user cannot edit credentials
			// while they are being sent; resetLogin re-enables them.
			loginField.setFocusable(false);
			loginField.setEnabled(false);
			passwordField.setFocusable(false);
			passwordField.setEnabled(false);			
			loginButton.setEnabled(false);
			cancelButton.setEnabled(false);
			// When credentials are given, as in an automatic login from onStart, they are shown in
			// the disabled text colour so the user sees which account is logging in.
			if (credentials != null) {
				loginField.setText(credentials.first);
				loginField.setTextColor(context.getResources().getColor(R.color.disabled_text));
				passwordField.setText(credentials.second);
				passwordField.setTextColor(context.getResources().getColor(R.color.disabled_text));
			}
			forgotPasswordText.setVisibility(View.GONE);
		}
		
		protected Integer doInBackground(Void... arg0) {
			// The parent performs the login itself; a result of 1 is treated as success and is the
			// only case that triggers consumption.
			int result = super.doInBackground(arg0);
			// Consume if login was successful and we have a manager.
			if (result == 1 && iabManager != null) {
				// Get purchased products.
				int queryResult = 0;
				InAppBillingInventory inventory = null;
				try {
					inventory = iabManager.getInventory(false, MMMApplication.getConfiguration().getProductsList());
				} catch (InAppBillingException ex) {
					LOG.error("Unable to get inventory.", ex);
					// The failure code from the exception is kept so the checks below skip
					// consumption for any non-zero result.
					queryResult = ex.result;
				} catch (IllegalStateException isex) {
					LOG.error("Unable to get inventory.", isex);
					queryResult = 6;
				}
				
				LOG.info("Inventory query finished with result '{}'.", queryResult);
				// Consumption uses the fragment's manager field, not iabManager. onDestroy sets
				// that field to null, and then this branch only logs an error.
				if (manager == null) {
					LOG.error("Manager is null.");
				} else if (queryResult != 0) {
					LOG.warn("Inventory query failed. Result was '{}'.", queryResult);
				} else if (inventory != null) {
					// List products to consume.
					List<InAppBillingPurchaseInfo> purchasedProducts = new ArrayList<InAppBillingPurchaseInfo>();
					// Only items with purchase info, product type "inapp" and purchaseState 0 are
					// collected. For example, an inventory holding a subscription, an inapp item
					// with no purchase info and an inapp item in state 0 yields a list of one.
					for (InAppBillingInventory.InAppBillingInventoryItem product : inventory) {
						if (product.purchaseInfo != null && product.productDetails.type.equals("inapp") &&
								product.purchaseInfo.purchaseState == 0) {
							purchasedProducts.add(product.purchaseInfo);
						}
					}
					
					if (purchasedProducts.size() > 0) {
						LOG.info("{} produts to consume.", purchasedProducts.size());
						// Consume on background thread.
						try {
							// Consumption runs asynchronously and its outcome is only logged. The
							// login result returned below is the same whether consumption succeeds
							// or fails.
							manager.consumeAsync(purchasedProducts, new IInAppBillingOnConsumeMultiFinishedListener() {
								public void onConsumeMultiFinished(List<InAppBillingPurchaseInfo> purchases,
										List<Integer> results, List<String> messages) {
									LOG.info("Consumption finished for {} products.", purchases.size());
									if (manager == null) {
										LOG.error("Manager is null.");
									} else {
										// results and purchases are read by the same index, so
										// each result code is logged against the product at that
										// position.
										for (int i = 0; i < results.size(); i++) {
											if (results.get(i) != 0) {
												LOG.warn("Consumption failed. Result was '{}'.", results.get(i));
											} else {
												LOG.info("Consumption succeeded for product with id '{}',", purchases.get(i).productId);
											}
										}
									}
								}
							});
						} catch (IllegalStateException ex) {
							LOG.error("Unable to consume products.", ex);
						}
					}					
				} else {
					LOG.warn("Inventory query succeeded but inventory is null.");
				}
			}
			// The login result is returned unchanged, so billing problems never turn a successful
			// login into a failure.
			return result;
		}

		/**
		 * userNameEnabled decides whether the username field is unlocked again. The password field
		 * and both buttons are always re-enabled.
		 */
		protected void resetLogin(boolean userNameEnabled) {
			super.resetLogin(userNameEnabled);
			if(userNameEnabled) {
				loginField.setFocusableInTouchMode(true);
				loginField.setEnabled(true);
				loginField.setTextColor(context.getResources().getColor(R.color.fragment_login_page_login_credentials_text_color));
			}
			passwordField.setFocusableInTouchMode(true);
			passwordField.setEnabled(true);
			passwordField.setTextColor(context.getResources().getColor(R.color.fragment_login_page_login_credentials_text_color));
			loginButton.setEnabled(true);
			cancelButton.setEnabled(true);
		}
	}
	
	//////////////////
	//// Variables ///
	//////////////////
	private LoginThread.LoginResultListener loginResultListener = null;	
	
	/**
	 * The widget fields are set in onCreateView and passed into every LoginPageLoginThread, so
	 * they must exist before startLogin is called.
	 */
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView forgotPasswordText;
	/**
	 * This holds the login task that is currently running. It is null when none has been started
	 * or after cancelLogin.
	 */
	private LoginPageLoginThread loginThread = null;
	private TextView usernameText;
	private TextView passwordText;	
	private Button loginButton;
	private Button cancelButton;
	/**
	 * The billing manager for the current login. startLogin replaces it on each call outside
	 * ClinicalStudy, and onDestroy disposes it.
	 */
	private InAppBillingManager manager;
	
	//////////////////////////////////
	//// Fragment Lifecycle Methods /// 
	//////////////////////////////////
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_login_page_login, container, false);

		usernameText = (TextView)layout.findViewById(R.id.fragment_login_page_login_username_text);
		passwordText = (TextView)layout.findViewById(R.id.fragment_login_page_login_password_text);
		
		// The password hint and font are set in code rather than left to the layout.
		passwordText.setHint(R.string.login_login_password_hint);
		passwordText.setTypeface(Typeface.DEFAULT);
		progressBar = (ProgressBar)layout.findViewById(R.id.fragment_login_page_login_progress_bar);
		progressText = (TextView)layout.findViewById(R.id.fragment_login_page_login_progress_text);

		// Header.
		View header = layout.findViewById(R.id.fragment_login_page_login_header);
		TextView headerText = (TextView)header.findViewById(R.id.signup_header_text);
		headerText.setText(R.string.login_page_title);

		// Both buttons sit in the shared header layout: the right one acts as Done/login and the
		// left one as Cancel.
		loginButton = (Button)header.findViewById(R.id.signup_header_right_button);
		loginButton.setText(R.string.Done);
		
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any running login is cancelled before a new one starts, so only one login task
				// is active at a time.
				closeKeyboard();
				cancelLogin();
				Configuration config = MMMApplication.getConfiguration();
				Pair<String, String> credentials = config.readCredentials(getActivity());
				// isFirstLogin is true only when no username has been stored. For example, stored
				// ("user1", "") gives false, while stored null or an empty username gives true.
				startLogin(new Pair<String, String>(usernameText.getText().toString(), passwordText.getText().toString()), 
						(credentials == null || credentials.first == null || credentials.first.equalsIgnoreCase("")));
			}
		});
		
		cancelButton = (Button)header.findViewById(R.id.signup_header_left_button);
		cancelButton.setText(R.string.Cancel);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeKeyboard();
				// Cancel only tells the activity. It does not stop a running login task, and the
				// button is disabled while one runs anyway.
				if (loginResultListener != null) {
					loginResultListener.cancelLogin();
				}
			}
		});

		if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			ImageView logotype = (ImageView)layout.findViewById(R.id.fragment_login_page_login_logotype);
			logotype.setImageResource(R.drawable.ic_logo_clinicalstudy);
			usernameText.setHint(R.string.login_username_hint_clinical_study);
			ImageView usernameHint = (ImageView)layout.findViewById(R.id.fragment_login_page_login_username_icon);
			usernameHint.setImageResource(R.drawable.signup_symbol_mrn);
			// Under ClinicalStudy the Cancel button is made invisible but still takes up its space
			// in the header.
			cancelButton.setVisibility(View.INVISIBLE);
        }
		
		forgotPasswordText = (TextView)layout.findViewById(R.id.fragment_login_page_login_forgot_password_text);
		
		if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			forgotPasswordText.setVisibility(View.GONE);
		}
		else {
			// Forgot password link
			forgotPasswordText.setVisibility(View.GONE);
			forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = Html.fromHtml("<a href=\"www.google.com\">" +
					getResources().getString(R.string.login_forgot_password_text) + "</a>");
			text = RichTextUtils.replaceAll(text, URLSpan.class, new URLSpanConverter(new ForgotPasswordClickListener()));
			forgotPasswordText.setText(text);
		}

		return layout;
	}
	
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity does not implement
		// LoginThread.LoginResultListener. It is done before super.onAttach.
		loginResultListener = (LoginThread.LoginResultListener)activity;
		super.onAttach(activity);
	}

	private void cancelLogin() {
		// Cancel login if started
		if (loginThread != null) {
			// cancel(true) allows the running task to be interrupted. Clearing the field makes
			// repeated calls, such as from onStop and onStart, do nothing.
			loginThread.cancel(true);
			loginThread = null;
		}
	}
	
	public void onStart() {
		super.onStart();
		
		LOG.info("Starting LoginPage.");

		// If the activity is in the process of finishing, don't run onStart.
		if( getActivity().isFinishing() == false ) {
			cancelLogin();
	
			Configuration config = MMMApplication.getConfiguration();
			Pair<String, String> credentials = config.readCredentials(getActivity());
			boolean credentialsChangedLogoutFlag = false;

			// Check if logout flag is set.
			if (isLoggingOut()) {
				LOG.info("Logout flag has been set.");

				MMMApplication app = (MMMApplication)getActivity().getApplicationContext();
				// Application state is cleaned before the automatic-logout flag is read and reset.
				app.cleanupApplication();

				SharedPreferences settings = getActivity().getSharedPreferences("TheMotherFuckingPreferences",
						Context.MODE_PRIVATE);

				// If automatic logout, alert user with an alert dialog
				if( settings.getBoolean( "com.elrora.mmm.action.BaseActivity.LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY", false) == true ) {
					LOG.info("Automatic logout detected. Credentials changed.");

					// Reset this preference
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("com.elrora.mmm.action.BaseActivity.LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY", false );
					// The flag is reset at once so the credentials-changed dialog is shown only on
					// the first start after an automatic logout.
					editor.apply();

					credentialsChangedLogoutFlag = true;
				}

				// Reset fields if it's logging out.
				usernameText.setEnabled(false);
				usernameText.setTextColor(getResources().getColor(R.color.disabled_text));
			} else {
				usernameText.setEnabled(true);
				usernameText.setTextColor(getResources().getColor(R.color.fragment_login_page_login_credentials_text_color));
			}

			// Check if credentials have been saved.
			if (credentials != null
					&& credentials.first != null
					&& !credentials.first.equalsIgnoreCase("")
					&& credentials.second != null
					&& !credentials.second.equalsIgnoreCase("")) {
				LOG.debug("Username: '{}'.", credentials.first);
				// Do the login.
				startLogin(credentials, false);
			} else {
				LOG.info("Credentials are empty when starting login page.");
				if( credentials != null && credentials.first != null
						&& !credentials.first.equalsIgnoreCase("") )
				{
					usernameText.setText(credentials.first);
				}
			}
			closeKeyboard();

			// The dialog is shown after the login may already have started. Its listener does
			// nothing, so it is purely informational.
			if (credentialsChangedLogoutFlag == true ) {

				final SimpleDialogFragment.SimpleDialogFragmentListener dialogFragmentListener = new SimpleDialogFragment.SimpleDialogFragmentListener() {

					@Override
					public void onPositiveClick(SimpleDialogFragment dialog) {
					}

					@Override
					public void onNegativeClick(SimpleDialogFragment dialog) {
					}
				};

				SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(
						dialogFragmentListener,
						R.string.credentials_changed_logout_title,
						R.string.credentials_changed_logout_text,
						R.string.Ok,
						SimpleDialogFragment.NO_RESOURCE_ID);

				dialog.show(getFragmentManager(), null);
			}
		}
		else {
			LOG.info("Login page is finishing.");
		}
	}
	
	public void onStop() {
		super.onStop();
		LOG.info("Stopping login page.");
		// Stopping the fragment always cancels a login in progress, so a task never outlives the
		// visible screen.
		cancelLogin();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Clean up manager object.
		if (manager != null) {
			LOG.info("Disposing IAB manager.");
			manager.dispose();
			// Setting the field to null tells pending setup and consumption callbacks to skip
			// their work.
			manager = null;
		}	
	}
	
	//////////////////////
	//// Other methods ///
	//////////////////////
	private void startLogin(Pair<String, String> credentials, boolean isFirstLogin) {
		// Clean/reset application before login.
		MMMApplication app = (MMMApplication)getActivity().getApplicationContext();
		// Each login attempt starts from cleaned application state.
		app.cleanupApplication();
		
		if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy)) {
			LOG.debug("Starting login thread.");
			// ClinicalStudy never creates a billing manager, so the task gets null and skips
			// consumption.
			loginThread = new LoginPageLoginThread(getActivity(), null, loginResultListener, MMMApplication.getConfiguration(), credentials, 
					usernameText, passwordText, loginButton, cancelButton, progressText, progressBar,
					getActivity().getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE)
						.getBoolean("Preferences_LOGGING_OUT_KEY", false), isFirstLogin, forgotPasswordText);
			loginThread.execute();
		}
		else {
			// Create manager object.
			manager = new InAppBillingManager(getActivity(), credentials, this);
			// Do in-app setup.
			final Pair<String, String> credentials_f = credentials;
			final boolean isFirstLogin_f = isFirstLogin;
			try {
			manager.startSetup(new IInAppBillingSetupFinishedListener() {
				public void onSetupFinished(int result, String message) {
					LOG.info("Setup finished with result '{}'.", result);
					// A failed setup is only logged; the login still starts with this manager.
					if (result != 0) {
						LOG.warn("Setup failed. Result was '{}'.", result);
					}
					// manager is null after onDestroy, and getActivity() returns null once the
					// fragment is detached. In either case, no task is started from this late
					// callback.
					if (manager == null) {
						LOG.error("Manager is null.");
					} else if (getActivity() != null) {
						// Start login.
						LOG.debug("Starting login thread.");
						loginThread = new LoginPageLoginThread(getActivity(), manager, loginResultListener, MMMApplication.getConfiguration(),
								credentials_f, usernameText, passwordText, loginButton, cancelButton, progressText, progressBar,
								getActivity().getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE).getBoolean(
										"Preferences_LOGGING_OUT_KEY", false), isFirstLogin_f, forgotPasswordText);
						loginThread.execute();
					} else {
						LOG.error("Not starting login thread. Fragment has been detached.");
					}
				}
			});
			} catch (IllegalStateException ex) {
				LOG.error("Unable to start IAB manager.", ex);
				// Start the login.
				LOG.debug("Starting login thread.");
				// If setup throws IllegalStateException, the login goes ahead without billing. The
				// manager field still holds the manager that failed to start.
				loginThread = new LoginPageLoginThread(getActivity(), null, loginResultListener, MMMApplication.getConfiguration(), credentials, 
						usernameText, passwordText, loginButton, cancelButton, progressText, progressBar,
						getActivity().getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE)
							.getBoolean("Preferences_LOGGING_OUT_KEY", false), isFirstLogin, forgotPasswordText);
				loginThread.execute();
			}
		}
	}
	
	private boolean isLoggingOut() {
		Bundle extras = getArguments();
		SharedPreferences settings = getActivity().getSharedPreferences("TheMotherFuckingPreferences",
				Context.MODE_PRIVATE);
		// The user counts as logging out if either the fragment arguments or the stored preference
		// carry the flag. Either source alone is enough.
		return (extras != null && extras.getBoolean("com.elrora.mmm.action.BaseActivity.LOGGING_OUT_EXTRA_DATA_KEY", false))
				|| settings.getBoolean("Preferences_LOGGING_OUT_KEY", false);
	}

	public int getPaymentDurationForProduct(String productId) {
		// This delegates to the configuration so the billing manager can look up durations without
		// depending on it directly.
		return MMMApplication.getConfiguration().getPaymentDurationForProduct(productId);
	}

	private void closeKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		// The keyboard is hidden only when some view in the activity holds focus, since its window
		// token is needed.
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
