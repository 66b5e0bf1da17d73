/*
 * Serves as the base for the signup pages and holds the page id and the SignupData they share.
 * onCreate reads both from the saved state or, failing that, from the arguments built by
 * createArguments. onCreateView inflates the subclass layout and sets the header and button texts.
 * It sends button clicks to the subclass's abstract handlers. Subclasses end a page through
 * onSignupFinished, which passes the result, page id and data to the host activity captured in
 * onAttach.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrora.data.dataholders.SignupData;
import com.elrora.mmm.R;
import com.elrora.mmm.util.LoginThread;

public abstract class LoginPageSignupFragment extends Fragment {

	public static final String SIGNUP_DATA_KEY = LoginPageSignupFragment.class.getName() + ".SIGNUP_DATA_KEY";
	public static final String PAGE_ID_KEY = LoginPageSignupFragment.class.getName() + ".PAGE_ID_KEY";

	/**
	 * Arbitrary but distinct codes passed as the result argument of
	 * OnSignupListener.onSignupFinished.
	 */
	public static final int SIGNUP_RESULT_CANCELLED = 123123; 
	public static final int SIGNUP_RESULT_OK = 123321;
	public static final int SIGNUP_RESULT_ERROR = 321123;

	/**
	 * Extends the login result callbacks with a callback for a failed user creation that carries
	 * an error code.
	 */
	public interface CreateUserListener extends LoginThread.LoginResultListener {
		public void onUserCreationError(int errorCode);
	}

	public interface OnSignupListener {
		public void onSignupFinished(int result, int pageId, SignupData signupData);  	
	}

	private OnSignupListener onSignUpListener = null;
	private SignupData signupData;
	/**
	 * Stays -1 when the bundle has no page id.
	 */
	private int pageId = -1;
	private Button leftButton;
	private Button rightButton;
	private TextView headerText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence, so edits a subclass wrote into SignupData before saving
		// survive recreation. When there is no saved state, arguments must have been set through
		// createArguments.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : 
			getArguments();
		pageId = bundle.getInt(LoginPageSignupFragment.PAGE_ID_KEY, -1);
		signupData = (SignupData)bundle.getSerializable(LoginPageSignupFragment.SIGNUP_DATA_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(getLayoutResourceId(), container, false);
		leftButton = (Button)layout.findViewById(R.id.signup_header_left_button);
		rightButton = (Button)layout.findViewById(R.id.signup_header_right_button);
		headerText = (TextView)layout.findViewById(R.id.signup_header_text);
		headerText.setText(getHeaderTextStringResourceId());
		leftButton.setText(getLeftButtonTextStringResourceId());
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftButtonClick(v);
			}
		});		
		rightButton.setText(getRightButtonTextStringResourceId());
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClick(v);
			}
		});	
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnSignupListener, otherwise this cast throws
		// ClassCastException.
		onSignUpListener = (OnSignupListener)activity;
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LoginPageSignupFragment.PAGE_ID_KEY, pageId);
		// The same SignupData instance that subclasses changed is serialized. Subclasses update it
		// before calling super.
		outState.putSerializable(LoginPageSignupFragment.SIGNUP_DATA_KEY, signupData);
	}

	protected abstract int getLayoutResourceId();
	protected abstract int getHeaderTextStringResourceId();
	protected abstract int getLeftButtonTextStringResourceId();
	protected abstract int getRightButtonTextStringResourceId();
	protected abstract void onLeftButtonClick(View v);
	protected abstract void onRightButtonClick(View v);

	protected final SignupData getSignupData() {
		return signupData;
	}

	protected final void onSignupFinished(int result) {
		// No callback is made if the fragment has not been attached to an activity.
		if (onSignUpListener != null) {
			onSignUpListener.onSignupFinished(result, pageId, signupData);
		}
	}

	/**
	 * Builds the bundle that onCreate reads when the fragment starts without saved state.
	 */
	protected static final Bundle createArguments(int pageId, SignupData signupData) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(LoginPageSignupFragment.SIGNUP_DATA_KEY, signupData);
		arguments.putInt(LoginPageSignupFragment.PAGE_ID_KEY, pageId);
		return arguments;
	}

	/**
	 * Hides the soft keyboard for the view that has focus. It does nothing when no view has focus.
	 */
	protected final void closeKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if(v!=null) {
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}	
	
}
