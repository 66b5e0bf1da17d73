/*
 * Shows the terms-of-use web page in a dialog that is either read-only or can be accepted,
 * depending on a boolean taken from the arguments or saved state. The URL is loaded in onStart,
 * after onCreateDialog has built the WebView and progress bar, and the page-load callbacks show or
 * hide that bar. Tapping accept calls acceptTermsOfUse, which records approval through
 * PatientDBHelper with the stored credentials. The host activity is then told whether that worked
 * through TermsOfUseDialogListener, cast from the activity in onAttach.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import java.util.Locale;
import java.util.MissingResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPageTermsOfUseDialogFragment extends DialogFragment {
	
	private static final Logger LOG = LoggerFactory.getLogger(LoginPageTermsOfUseDialogFragment.class);
	
	/**
	 * Bundle key for whether the dialog offers accept and decline buttons (true) or only a close
	 * button (false).
	 */
	public static final String CAN_ACCEPT_TERMS_OF_USE_KEY = LoginPageTermsOfUseDialogFragment.class.getName() + 
			".CAN_ACCEPT_TERMS_OF_USE_KEY";
	
	public interface TermsOfUseDialogListener {
		public void OnTermsOfUseAccepted(DialogFragment dialog);
		public void OnTermsOfUseAcceptanceFailed(DialogFragment dialog);
	}
	
	private WebView webView;
	private ProgressBar progressBar;
	
	private boolean canAcceptTermsOfUse;
	/*
	 * Ties the dialog fragment to the calling activity; the button clicks in the
	 * dialog are forwarded to the calling activity through this listener.
	 */
	private TermsOfUseDialogListener termsOfUseDialogListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TermsOfUseDialogListener, otherwise this cast throws
		// ClassCastException.
		termsOfUseDialogListener = (TermsOfUseDialogListener)activity;
	}
	
	@Override
	public void onStart() {
		// The page is loaded again on every start, so it is reloaded each time the dialog becomes
		// visible.
		loadTermsOfUse();
		super.onStart();
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_fragment_terms_of_use, null);
		
		webView = (WebView)v.findViewById(R.id.dialog_fragment_terms_of_use_browser);
		// The progress bar is assigned below. That is enough, because loading only begins in
		// onStart, after the dialog has been created.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LOG.debug("MobileDoor web page has been loaded.");
				progressBar.setVisibility(View.GONE);			
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LOG.debug("Starting to load MobileDoor ('{}') web page.", url);
				progressBar.setVisibility(View.VISIBLE);
			}
		});		
		WebSettings settings = webView.getSettings();
		// Lays the page out at screen width and keeps pinch zoom, but hides the on-screen zoom
		// buttons.
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		progressBar = (ProgressBar)v.findViewById(R.id.dialog_fragment_terms_of_use_progress_bar);
		
		if (savedInstanceState != null) {
			// A missing key gives false, which means the close-only dialog.
			canAcceptTermsOfUse = savedInstanceState.getBoolean(CAN_ACCEPT_TERMS_OF_USE_KEY, false);
		}
		else {
			canAcceptTermsOfUse = getArguments().getBoolean(CAN_ACCEPT_TERMS_OF_USE_KEY, false);						
		}
		if (canAcceptTermsOfUse) {
			builder.setView(v)
			.setNegativeButton(R.string.terms_of_use_decline_button_text, 
			new DialogInterface.OnClickListener() {				
				// AlertDialog closes itself after any button click, so decline needs no code.
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing, the dialog will dismiss itself
				}
			})
			.setPositiveButton(R.string.terms_of_use_accept_button_text, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The return value of acceptTermsOfUse decides which listener callback the
					// host receives.
					if (acceptTermsOfUse()){
						termsOfUseDialogListener.OnTermsOfUseAccepted(LoginPageTermsOfUseDialogFragment.this);															
					}
					else {
						termsOfUseDialogListener.OnTermsOfUseAcceptanceFailed(LoginPageTermsOfUseDialogFragment.this);
					}
				}
			});		
		}
		else {
			builder.setView(v)
			.setNegativeButton(R.string.terms_of_use_close_button_text, 
			new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing, the dialog will dismiss itself
				}
			});
		}
		
		// Create the AlertDialog from this builder.
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAN_ACCEPT_TERMS_OF_USE_KEY, canAcceptTermsOfUse);
		super.onSaveInstanceState(outState);
	}
	
	private void loadTermsOfUse() {
		// Only a default locale whose country is "SWE" selects the non-UK page. Any other country,
		// or a locale with no three-letter country code (MissingResourceException), keeps the UK
		// page.
		boolean isUk = true;
		try {
			if (Locale.getDefault().getISO3Country().equals("SWE")) {
				isUk = false;
			}
			else {
				isUk = true;
			}
		} catch (MissingResourceException e) {
			LOG.error("Unable to load country code.", e);
		}
		webView.loadUrl(MMMApplication.getConfiguration().getMobileDoorUrl(isUk));
	}
	
	/**
	 * Reads the stored credentials pair and asks PatientDBHelper to approve the latest user
	 * agreement for them. Returns false only when that call reports failure.
	 */
	public boolean acceptTermsOfUse() {
		PatientDBHelper patientDb = PatientDBHelper.getInstance(getActivity().getApplicationContext(), 
				MMMApplication.getConfiguration());
		Pair<String,String> credentials = MMMApplication.getConfiguration().readCredentials(getActivity().getApplicationContext());
		boolean result = true;
		LOG.info("User approved latest agreement.");
		if (!patientDb.approveLatestUserAgreement(credentials.first, credentials.second)) {
			result = false;
			LOG.error("The server was unable to handled user agreement acceptance.");
		}
		return result;

	}
}
