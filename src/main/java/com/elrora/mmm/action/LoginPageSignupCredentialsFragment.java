/*
 * Runs the signup page where the user types an e-mail address and a password, each twice.
 * onCreateView fills the four fields from the shared SignupData and shows the allowed password
 * lengths. onSaveInstanceState copies the fields back into SignupData before the base class saves
 * it. The right button checks the fields in order and, only if all pass, stores them and reports
 * SIGNUP_RESULT_OK through the base class. The left button reports SIGNUP_RESULT_CANCELLED without
 * storing anything.
 */
package com.elrora.mmm.action;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.elrora.data.dataholders.SignupData;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widget.TextView;

public class LoginPageSignupCredentialsFragment extends LoginPageSignupFragment {

	/**
	 * The four input fields are bound in onCreateView and stay null until it has run.
	 */
	private EditText usernameText;
	private EditText usernameVerifyText;
	private EditText passwordText;
	private EditText passwordVerifyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the shared header; the base class has already read SignupData from the saved
		// state or the arguments in onCreate.
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		usernameText = (EditText)layout.findViewById(R.id.fragment_login_page_login_username_text);
		usernameVerifyText = (EditText)layout.findViewById(R.id.fragment_login_page_signup_credentials_repeat_username_text);		
		passwordText = (EditText)layout.findViewById(R.id.fragment_login_page_login_password_text);
		// The font is reset on both password fields, presumably so they look like the e-mail
		// fields instead of using a font the password input type may pick.
		passwordText.setTypeface(Typeface.DEFAULT);
		passwordVerifyText = (EditText)layout.findViewById(R.id.fragment_login_page_signup_credentials_repeat_password_text);
		passwordVerifyText.setTypeface(Typeface.DEFAULT);

		// Values typed earlier come back after the fragment is recreated, because
		// onSaveInstanceState keeps them in SignupData.
		usernameText.setText(getSignupData().getEmail());
		usernameVerifyText.setText(getSignupData().getEmailRepeat());
		passwordText.setText(getSignupData().getPassword());
		passwordVerifyText.setText(getSignupData().getPasswordRepeat());
		
		// Password length limits: 6 to 15 characters
		TextView passwordRestrictionText = (TextView)layout.findViewById(R.id.fragment_login_page_signup_credentials_password_restriction);	
		// expandTemplate puts the formatted minimum length in the template's first placeholder
		// (^1) and the maximum in the second (^2). The same limits are used in the password error
		// toast in validateCredentials.
		passwordRestrictionText.setText(TextUtils.expandTemplate(getText(
				R.string.login_password_restriction_text), Utils.formatInteger(SignupData.passwordMinLength), 
				Utils.formatInteger(SignupData.passwordMaxLength)));
		
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The text is copied into SignupData before the super call. The base class serializes that
		// same object into outState, so changing the order would save stale values.
		Editable un = usernameText.getText();
		Editable unRepeat = usernameVerifyText.getText();
		Editable pw = passwordText.getText();
		Editable pwRepeat = passwordVerifyText.getText();

		// A null Editable is stored as an empty string, so SignupData never gets null from here.
		getSignupData().setEmail(un != null ? un.toString() : "");	
		getSignupData().setEmailRepeat(unRepeat != null ? unRepeat.toString() : "");
		getSignupData().setPassword(pw != null ? pw.toString() : "");
		getSignupData().setPasswordRepeat(pwRepeat != null ? pwRepeat.toString() : "");

		super.onSaveInstanceState(outState);
	}

	/**
	 * The arguments are read back in the base onCreate whenever there is no saved state.
	 */
	public static LoginPageSignupCredentialsFragment getInstance(int pageId, SignupData signupData) {
		// Arguments set here are read only when there is no saved state. After a recreation, the
		// saved SignupData wins.
		LoginPageSignupCredentialsFragment lpf = new LoginPageSignupCredentialsFragment();
		lpf.setArguments(LoginPageSignupFragment.createArguments(pageId, signupData));
		return lpf;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_login_page_signup_credentials;
	}

	@Override
	protected int getHeaderTextStringResourceId() {
		return R.string.signup_credentials_title;
	}

	@Override
	protected int getLeftButtonTextStringResourceId() {
		return R.string.Cancel;
	}

	@Override
	protected int getRightButtonTextStringResourceId() {
		return R.string.Next;
	}

	@Override
	protected void onLeftButtonClick(View v) {
		closeKeyboard();		
		onSignupFinished(SIGNUP_RESULT_CANCELLED);
	}

	@Override
	protected void onRightButtonClick(View v) {		
		closeKeyboard();
		// On failure nothing is stored and no callback fires, so the user stays on this page with
		// the bad field highlighted.
		if (validateCredentials()) {
			SignupData sd = getSignupData();
			sd.setEmail(usernameText.getText().toString());
			sd.setPassword(passwordText.getText().toString());
			sd.setEmailRepeat(usernameVerifyText.getText().toString());
			sd.setPasswordRepeat(passwordVerifyText.getText().toString());	
			onSignupFinished(SIGNUP_RESULT_OK);
		}
	}

	/**
	 * Resets all four backgrounds, then checks e-mail, repeated e-mail, password and repeated
	 * password in that order, stopping at the first failure. So at most one field turns red and
	 * one toast shows. Example: a valid e-mail with a repeat that differs marks only the repeat
	 * field, and the password is not checked.
	 */
	private boolean validateCredentials() {
		boolean valid = true;

		String username = usernameText.getText().toString();
		usernameText.setBackgroundColor(getResources().getColor(R.color.login_background_color));
		usernameVerifyText.setBackgroundColor(getResources().getColor(R.color.login_background_color));
		passwordText.setBackgroundColor(getResources().getColor(R.color.login_background_color));
		passwordVerifyText.setBackgroundColor(getResources().getColor(R.color.login_background_color));

		// Username must be a non-empty, valid e-mail address
		if (username == null || username.equals("") || !SignupData.emailValid(username)) {
			usernameText.setBackgroundColor(getResources().getColor(R.color.signup_credentials_not_ok_background_color));		
			Toast.makeText(getActivity(), R.string.signup_invalid_credentials_invalid_email_text, Toast.LENGTH_SHORT).show();
			valid = false;
		} 
		else {
			String repeatUsername = usernameVerifyText.getText().toString();
			// The comparison is exact and case-sensitive, so differing only in letter case counts
			// as a mismatch.
			if(repeatUsername == null || !(repeatUsername.equals(username))) {
				usernameVerifyText.setBackgroundColor(getResources().getColor(R.color.signup_credentials_not_ok_background_color));
				Toast.makeText(getActivity(), R.string.signup_invalid_credentials_repeat_email_missmatch_text, Toast.LENGTH_SHORT).show();
				valid = false;
			}
			else {
				String password = passwordText.getText().toString();
				// The password check, including its length limits, is done by
				// SignupData.passwordValid. The toast only shows the minimum and maximum.
				if (password == null || password.equals("") || !SignupData.passwordValid(password)) {
					passwordText.setBackgroundColor(getResources().getColor(R.color.signup_credentials_not_ok_background_color));
					Toast.makeText(getActivity(), TextUtils.expandTemplate(getText(
							R.string.signup_invalid_credentials_invalid_password_text), Utils.formatInteger(SignupData.passwordMinLength), 
							Utils.formatInteger(SignupData.passwordMaxLength)), Toast.LENGTH_SHORT).show();
					valid = false;
				} 
				else {
					String repeatPassword = passwordVerifyText.getText().toString();
					if(repeatPassword == null || !(repeatPassword.equals(password))) {
						passwordVerifyText.setBackgroundColor(getResources().getColor(R.color.signup_credentials_not_ok_background_color));
						Toast.makeText(getActivity(), R.string.signup_invalid_credentials_repeat_password_missmatch_text, Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
			}
		}		
		return valid;
	}
}
